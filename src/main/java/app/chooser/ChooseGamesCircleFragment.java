/*
 * Shows a course's games as a grid of chips, suggests which game to play next, and launches the
 * game the user taps. Once the view has been laid out, the layout listener set in onViewCreated
 * calls populateChips. That method gets each game's progress through getProgress, splits the games
 * into unlocked and locked chips, pads rows with blank chips, and hands the list to a ChipAdapter
 * laid out by ChipsLayoutManager. chooseNextGame and findNextGame read the chips list that
 * populateChips fills, so a suggestion made before the first build finds nothing and falls back to
 * 23, or in mode 9 to a course default. The static helpers forward to instance members, and six of
 * them return courseType.
 */
package app.chooser;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.billing.LearningProgressTask;
import dialogs.MessageDialog;
import app.model.GameEntry;
import hint.HintController;
import hint.HintOptions;

import java.util.ArrayList;
import java.util.List;

import adapters.ChipAdapter;

import com.google.firebase.perf.FirebasePerformance;

import models.ChipItem;
import models.WordResult;

import animation.AnimationOptions;
import animation.ViewAnimation;

public class ChooseGamesCircleFragment extends BaseGameFragment
{
    /**
     * Holds the last built list: unlocked chips first, then blank padding and locked chips when
     * any game is locked. The viewport fillers added later in populateChips go only to the
     * adapter's copy, never here.
     */
    public final ArrayList<ChipItem> chips = new ArrayList<>();
    public int colorTheme = 1;
    /**
     * Created on the first build for a view and reused afterwards, so later builds only replace
     * its items.
     */
    public ChipAdapter chipAdapter;

    /**
     * Scans from position to the end of chips and returns the first unlocked (state 1) game that
     * fits the current gameMode, or 23 when none fits. Only modes 8 and 9 can match anything;
     * every other mode gets 23.
     */
    public final int findNextGame(int position)
    {
        // Stays true only when no unlocked game from position onward is below 100 progress,
        // ignoring ids 201 and 301. Mode 9 then accepts finished games too, so it still finds
        // something to suggest.
        boolean neutralGame = true;
        for (int i = position; i < chips.size(); i++)
        {
            if (chips.get(i).getState() == 1 && chips.get(i).getProgress() < 100 && chips.get(i).getGameId() != 201 && chips.get(i).getGameId() != 301)
            {
                neutralGame = false;
                break;
            }
        }
        for (int i = position; i < chips.size(); i++)
        {
            if (chips.get(i).getState() == 1)
            {
                // Mode 8 takes the first unfinished chip of any id. Mode 9 skips 201 and 301, and
                // needs progress below 100 unless neutralGame is true. Example in mode 9: chips at
                // progress 100 and 40 pick the second; at 100 and 100 they pick the first.
                if ((chips.get(i).getProgress() < 100 && this.gameMode == 8) || (this.gameMode == 9 && ((neutralGame || chips.get(i).getProgress() < 100) && chips.get(i).getGameId() != 201 && chips.get(i).getGameId() != 301)))
                {
                    ChipItem chipItem = chips.get(i);
                    return chipItem.getGameId();
                }
            }
        }
        // 23 is the no-match value that chooseNextGame checks for.
        return 23;
    }
    /**
     * Suggests the game after the last one played, wrapping to the start of the list. When
     * levelLimit is 0 it returns 23 without looking at the chips.
     */
    public final int chooseNextGame()
    {
        if (this.levelLimit == 0)
        {
            return 23;
        }
        int start = 0;
        int res = 23;
        if (!chips.isEmpty())
        {
            // The search starts one past the chip for lastGameId, but only if that game has some
            // progress. If it is the last chip, or unplayed, the search starts at 0.
            if (this.lastGameId != 0)
            {
                for (int i = 0; i < chips.size(); i++)
                {
                    if (chips.get(i).getGameId() == this.lastGameId && chips.get(i).getProgress() > 0)
                    {
                        if (i == chips.size() - 1)
                        {
                            break;
                        }
                        start = i + 1;
                        break;
                    }
                }
            }
            res = findNextGame(start);
            // Wraps around: with 5 chips and the last game at index 3, the search covers indices 4
            // and up first, then the whole list from 0.
            if (res == 23)
            {
                res = findNextGame(0);
            }
        }
        if (this.gameMode == 9 && res == 23)
        {
            // Mode 9 never returns 23 here; it falls back to 208 when courseType is 2 and to 302
            // otherwise.
            res = (this.courseType == 2) ? 208 : 302;
        }
        return res;
    }

    /**
     * Returns progress as a fraction from 0 to 1. In mode 9, 201 and 301 count as complete and
     * other games are scored from the activity's word results; other modes ask the
     * ProgressCalculator.
     */
    public final float getProgress(LearningProgressTask task, int gameId)
    {
        if (this.gameMode == 9)
        {
            if (gameId == 201 || gameId == 301)
            {
                return 1f;
            }
            else
            {
                // Requires the activity behind activityRef to be a wpActivity; any other type
                // throws ClassCastException.
                ArrayList<WordResult> allResults = ((wpActivity)activityRef.get()).getAllResults();
                float result = 0F;
                float counter = 0F;

                if (!allResults.isEmpty())
                {
                    for (WordResult item : allResults)
                    {
                        if (item.getGameId() == gameId)
                        {
                            counter++;
                            if (item.getCorrect() != 0)
                            {
                                //only for correct
                                result++;
                            }
                        }
                    }
                }

                // Share of this game's results that are correct, e.g. 3 correct out of 4 gives
                // 0.75. A game with no results gives 0, avoiding a division by zero.
                return (counter > 0)? (result/counter): 0F;
            }
        }

        return task.new ProgressCalculator().getGameProgress(courseType, sourceArg, pairArg, gameId, progressFilter);
    }
    /**
     * Rebuilds the chip list and binds it to the RecyclerView. It needs measured sizes, so it must
     * run after layout; before that the width is 0 and every chip side is 0. When reset is false
     * it also pads the adapter's list to fill the visible scroll area.
     */
    public final void populateChips(View view, boolean reset)
    {
        if (getContext() instanceof AbstractActivity)
        {
            LearningProgressTask learningProgressTask = new LearningProgressTask(getActivity(), AppUtils.getOrCreateStoredValue(getContext()));
            // Mode 9 shows 0 course progress instead of asking the ProgressCalculator.
            final float percentValue = (this.gameMode == 9)? 0F: learningProgressTask.new ProgressCalculator().getCourseProgress(this.courseType, sourceArg, pairArg, progressFilter);

            ((AbstractActivity)getContext()).updateProgress(percentValue);

            boolean isTablet = getResources().getInteger(IntegerRes.isTablet) == 1;
            int spanCount = 4;
            // Chips per row: 3 on a tablet or 2 on a phone in layoutMode 1, else 5 or 4.
            if (this.layoutMode == 1)
            {
                spanCount = isTablet ? 3 : 2;
            }
            else
            {
                spanCount = isTablet ? 5 : 4;
            }

            // On a device with a hinge angle sensor, the count is 3 or 4 whatever the tablet flag
            // says.
            if (AppUtils.hasHingeAngleSensor(getContext()))
            {
                spanCount = (this.layoutMode == 1) ? 3 : 4;
            }

            RecyclerView recyclerView = view.findViewById(ResourceIds.gamesRecyclerView);

            // Square side for each chip, e.g. a 1080-pixel-wide list with 4 per row gives 270.
            // Integer division drops any remainder.
            int itemSide = recyclerView.getMeasuredWidth() / spanCount;

            chips.clear();

            boolean showFullList;
            showFullList = settings.getUserType() == 1;
            List<Integer> filteredGames = AppPreferences.getLearnGames(getContext());

            ArrayList<GameEntry> gameList = AppUtils.loadGames(getActivity(), AppUtils.getLanguageId(getContext()), this.courseType, 23, 0, settings, this.levelLimit);
            ArrayList<ChipItem> active = new ArrayList<>();
            ArrayList<ChipItem> inactive = new ArrayList<>();

            for (int i = 0; i < gameList.size(); i++)
            {
                int gameId = gameList.get(i).getGameId();
                float progress = getProgress(learningProgressTask, gameList.get(i).getGameId());

                // A game is unlocked when it is 201 or 301, when the mode isn't 8, or when the
                // user type isn't 1. Otherwise it is unlocked only if it appears in the stored
                // learn-games list.
                boolean learn = gameId == 201 || gameId == 301 || this.gameMode != 8 || !showFullList;

                if (!learn && !filteredGames.isEmpty() && filteredGames.contains(gameId))
                {
                    learn = true;
                }

                // Progress is scaled to a whole percent, so 0.756 becomes 75. The icon index
                // strips the course offset, e.g. game 205 in courseType 2 uses icon 5. Any
                // courseType other than 1 or 2 subtracts 300.
                ChipItem chipItem = new ChipItem(gameList.get(i).getGameId(), gameList.get(i).getCaption(), (int)(progress * 100), getGameIconRes(gameId - (this.courseType == 1 ? 100 : (this.courseType == 2 ? 200 : 300))), itemSide, learn ? 1 : 2);

                if (learn)
                {
                    active.add(chipItem);
                }
                else
                {
                    inactive.add(chipItem);
                }
            }

            chips.addAll(active);
            // When locked games exist, blanks fill out the last unlocked row, then a full row of
            // blanks follows. With 4 per row and 6 unlocked games, 2 blanks close row two, row
            // three is empty, and locked chips start at index 12.
            if (!inactive.isEmpty())
            {
                int fillSpan = gapToMultiple(spanCount, active.size());

                for (int i = 0; i < fillSpan; i++)
                {
                    chips.add(new ChipItem(itemSide, 3));
                }

                for (int i = 0; i < spanCount; i++)
                {
                    chips.add(new ChipItem(itemSide, 3));
                }

                chips.addAll(inactive);
            }

            // Copied so that the viewport fillers below don't end up in chips, which findNextGame
            // scans.
            ArrayList<ChipItem> test = new ArrayList<>(chips);

            NestedScrollView nestedScrollView = (NestedScrollView) view.findViewById(ResourceIds.gamesScrollView);

            // Skipped when reset is true, which is how the first layout-time build calls it.
            if (!reset && nestedScrollView != null)
            {
                int scroll = nestedScrollView.getMeasuredHeight();

                // Rows that fit the visible height, rounded up. Example: height 1000 and side 270
                // give 4 rows, so maxCount is 12, and a list of 7 gets 6 fillers to reach 13.
                int rows = (int) Math.ceil((float) scroll / (float) itemSide);
                int needRows = (int) Math.ceil((float) test.size() / (float) spanCount);
                float interval;

                if (rows - needRows <= 0)
                {
                    interval = 0F;
                }
                else
                {
                    interval = (scroll - itemSide * needRows) / (rows - needRows);
                }

                int maxCount = rows * spanCount - spanCount;

                if (test.size() <= maxCount)
                {
                    int currentMaxCount = maxCount + 1;
                    int finishCount = currentMaxCount - test.size();
                    for (int i = 0; i < finishCount; i++)
                    {
                        test.add(new ChipItem(itemSide, 3));
                    }
                }
            }

            int nestedScrollViewHeight = view.findViewById(ResourceIds.gamesScrollView).getMeasuredHeight();

            // The adapter, layout manager, scroll restore and click handling are set up once per view.
            // Later rebuilds just hand the adapter a fresh copy of the items.
            if (chipAdapter == null || recyclerView.getAdapter() == null)
            {
                // The colour theme comes from the fragment argument read in onViewCreated, so that
                // argument must be read before the first build.
                chipAdapter = new ChipAdapter(getContext(), test, AppUtils.resolveColorTheme(colorTheme));
                recyclerView.setAdapter(chipAdapter);
                // Lays chips out in centred horizontal rows with at most spanCount per row,
                // matching the blank-padding arithmetic above.
                ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                        .setChildGravity(Gravity.CENTER_VERTICAL)
                        .setScrollingEnabled(true)
                        .setMaxViewsInRow(spanCount)
                        .setGravityResolver(new IChildGravityResolver()
                        {
                            @Override
                            public int getItemGravity(int i)
                            {
                                return Gravity.CENTER;
                            }
                        })
                        .setOrientation(ChipsLayoutManager.HORIZONTAL)
                        .setRowStrategy(ChipsLayoutManager.STRATEGY_DEFAULT)
                        .withLastRow(true)
                        .build();

                recyclerView.setLayoutManager(chipsLayoutManager);

                if (nestedScrollView != null)
                {
                    // One-shot listener that restores the saved scroll offset after the next
                    // layout, then removes itself so later layouts don't jump back. The restore
                    // key and the save key both resolve to courseType.
                    nestedScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            nestedScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            nestedScrollView.scrollTo(0, AppPreferences.getGamesScrollY(getContext(), getScrollKey(ChooseGamesCircleFragment.this)));
                        }
                    });
                }

                chipAdapter.setOnChipClickListener(new ChipAdapter.ChipClickListener()
                {
                    @Override
                    public void onChipClick(ChipItem chipItem)
                    {
                        // The callback can fire after the fragment detaches, when there is no
                        // context to use.
                        if (getContext() != null)
                        {
                            if(hintController != null)
                            {
                                hintController.dismissHint(getContext(), -2, 1);
                            }

                            if (chipItem.getState() == 1)
                            {
                                if (nestedScrollView != null)
                                {
                                    // The scroll position is stored before the game loads, so
                                    // returning to this screen restores it.
                                    AppPreferences.setGamesScrollY(getContext(), getScrollSaveKey(ChooseGamesCircleFragment.this), nestedScrollView.getScrollY());
                                }
                                ((wpActivity)getContext()).startInAppTimer();

                                // Id -2 stands for the course's own 201/301 game
                                if (chipItem.getGameId() == -2)
                                {
                                    ((wpActivity)activityRef.get()).setGameIdAndLoad((getLevelType(ChooseGamesCircleFragment.this) == 2) ? 201 : 301, 1);
                                }
                                else
                                {
                                    ((wpActivity)activityRef.get()).setGameIdAndLoad(chipItem.getGameId(), 1);
                                }

                                if (getContext() instanceof AuthOnboardingActivity)
                                {
                                    String[] formattedDates = AppUtils.getFormattedDates(getContext(), getLanguageArg(ChooseGamesCircleFragment.this), getSourceArg(ChooseGamesCircleFragment.this), getPairArg(ChooseGamesCircleFragment.this));
                                    // The selection is logged only when the first formatted date
                                    // is present and non-empty.
                                    if (formattedDates[0] != null && !formattedDates[0].isEmpty())
                                    {
                                        ((AuthOnboardingActivity)getContext()).logSelectContent(getGameType(ChooseGamesCircleFragment.this), formattedDates[0], formattedDates[1], AppUtils.getGameCaption(getContext(), getColorArg(ChooseGamesCircleFragment.this), chipItem.getGameId()));
                                    }
                                }
                            }
                            else
                            {
                                // Any tapped chip whose state isn't 1 gets the locked-game message
                                // instead of loading.
                                new MessageDialog()
                                        .showTitledMessage(getContext(),
                                                getResources().getString(StringIds.lockedGameTitle),
                                                getResources().getString(StringIds.lockedGameMessage));
                            }
                        }
                    }
                });
            }
            else
            {
                chipAdapter.updateItems(new ArrayList<>(test));
            }
        }
    }
    /**
     * Returns how many items to add to value to reach the next multiple, e.g. (4, 6) gives 2 and
     * (4, 8) gives 0. A multiple of 0 or less returns 0 to avoid dividing by zero.
     */
    public static int gapToMultiple(int multiple, int value)
    {
        if (multiple <= 0)
        {
            return 0;
        }
        int remainder = value % multiple;
        return (remainder > 0) ? multiple - remainder : remainder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.resIdSmallH_PopUpColorLanguage, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Screen name chosen by courseType: 2 reports the words screen and anything else the
        // phrases screen.
        new ScreenTracker().trackScreen(getActivity(), (this.courseType == 2)? "screen_words_choose_game": "screen_phrases_choose_game");
        if (getView() != null)
        {
            // The view must be focusable and focused to receive the back key through the listener
            // below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only key release is handled, so one back press navigates once. The true
                    // return consumes the event.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            if(hintController != null)
                            {
                                hintController.dismissHint(getContext(), -2, 1);
                            }

                            navigateBack();

                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        // Timed from here to trace.stop at the end of this method, covering only the synchronous
        // setup, not the later layout-time build.
        Trace trace = FirebasePerformance.startTrace("ChooseGamesCircleFragment");

        super.onViewCreated(view, savedInstanceState);
        hintController = new HintController();

        // The intro animation plays only on a fresh creation, not when the view is restored from
        // saved state.
        if(showIntro && savedInstanceState == null)
        {
            new ViewAnimation.AnimationBuilder(view)
                    .setOptions(new AnimationOptions().setDuration(400))
                    .build().start();
        }

        LinearLayout content = view.findViewById(ResourceIds.playNextLayout);

        if (getArguments() != null)
        {
            colorTheme = getArguments().getInt("colorTheme", 1);
        }

        // Must be set before any suggestion is requested, because chooseNextGame returns 23 while
        // levelLimit is 0.
        levelLimit = computeLevelLimit();

        TouchFadeListener touchFadeListener = new TouchFadeListener(content, true);
        touchFadeListener.setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View v)
            {
                if(hintController != null)
                {
                    hintController.dismissHint(getContext(), -2, 1);
                }

                int gameId = getSuggestedGame(ChooseGamesCircleFragment.this);
                // When no specific game is suggested (23 or 22), the continue dialog opens instead
                // of a game.
                if(gameId == 23 || gameId == 22)
                {
                    ((wpActivity)activityRef.get()).showContinueDialog();
                }
                else
                {
                    ((wpActivity) activityRef.get()).setGameIdAndLoad(gameId, 1);
                }
                // Returns false on every tap after handling it itself.
                return false;
            }
        });

        // Waits for layout so the RecyclerView has a measured width for chip sizing. It removes
        // itself only once the context is a wpActivity, so it keeps firing until then.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(getContext() instanceof wpActivity)
                {
                    // Get the screen width after the view has been laid out
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    rebuildChips(ChooseGamesCircleFragment.this, view, true);
                }
            }
        });

        if(hintController != null)
        {
            // The hint is anchored to the play-next layout, and taps on chips, play-next or back
            // dismiss it.
            hintController.showHint((Activity)getContext(), new HintOptions(this.courseType, -2, content, null, true, null, -1, -1), 50);
        }

        trace.stop();
    }

    public static int getSuggestedGame(ChooseGamesCircleFragment fragment) {
        return  fragment.chooseNextGame();
    }

    public static int getSourceArg(ChooseGamesCircleFragment fragment) {
        return fragment.sourceArg;
    }

    public static int getPairArg(ChooseGamesCircleFragment fragment) {
        return fragment.pairArg;
    }

    /**
     * getColorArg, getLanguageArg, getGameType, getScrollKey, getScrollSaveKey and getLevelType
     * all return courseType.
     */
    public static int getColorArg(ChooseGamesCircleFragment fragment) {
        return fragment.courseType;
    }

    public static int getLanguageArg(ChooseGamesCircleFragment fragment) {
        return fragment.courseType;
    }

    public static int getGameType(ChooseGamesCircleFragment fragment) {
        return fragment.courseType;
    }

    public static int getScrollKey(ChooseGamesCircleFragment fragment) {
        return fragment.courseType;
    }

    public static int getScrollSaveKey(ChooseGamesCircleFragment fragment) {
        return fragment.courseType;
    }

    public static int getLevelType(ChooseGamesCircleFragment fragment) {
        return fragment.courseType;
    }

    /**
     * Static entry point used by the layout listener to run populateChips on the given fragment.
     */
    public static void rebuildChips(ChooseGamesCircleFragment fragment, View view, boolean reset) {
        fragment.populateChips(view, reset);
    }

}
