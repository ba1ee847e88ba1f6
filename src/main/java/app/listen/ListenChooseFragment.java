/*
 * Runs a listen-and-choose round. The current session word's audio is played, and up to four
 * options are shown in a two-per-row grid: the session word plus up to three distractors.
 * onViewCreated builds or restores the option list, waits for the first layout to size the cells,
 * then attaches an OptionAdapter and a ChipsLayoutManager. Once the grid itself has laid out,
 * playAnimationSequence cycles through each option's animation and audio. Taps, the skip button
 * and IntValue events all go through bindItemView, and the clickable flag and answerGame decide
 * whether they still count.
 */
package app.listen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import app.model.GameDataList;
import app.model.GameItem;

import adapters.OptionAdapter;

import app.games.screens.BaseGameFragment;
import app.media.IntValue;
import app.media.PlacementTest;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.quiz.WordChoiceBuilder;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import app.challenge.ChallengeManager;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.FirebasePerformance;

import app.model.WordEntry2;
import app.model.WrongWordsHolder;

/**
 * Holds one round's option state across taps, events and the delayed animation loop; the
 * index-based view lookups assume the RecyclerView children are in the same order as gameItems.
 */
public class ListenChooseFragment extends BaseGameFragment {

    /**
     * Options in display order: the session word plus its distractors, shuffled once on a fresh
     * start and restored as-is after recreation.
     */
    public ArrayList<GameItem> gameItems;
    /**
     * Distractor candidates; after filtering this holds at most three, or the unfiltered candidate
     * list when too few survive the filter.
     */
    public ArrayList<WordEntry2> wrongWords;
    /**
     * Grid of option cells; most methods act only when it has exactly four children.
     */
    public RecyclerView recyclerView;

    //0 - Wrong answer
    //1 - Right Answer
    //2 - Skipped Answer
    public int answerGame = 1;
    /**
     * Counts consecutive options that had no animation to play; reaching 4 means a full pass found
     * nothing and ends the loop.
     */
    public int skipCount = 0;
    /**
     * Checked by the delayed runnable so that a pending animation step does nothing after the view
     * is gone.
     */
    public boolean viewDestroyed;

    public ListenChooseFragment() {
    }

    /**
     * Handles the external give-up signal. It marks the round as wrong and reveals the right
     * option; clickable is cleared first so a second signal, or a tap, is ignored.
     */
    private void answerGame() {
        if (clickable){
            clickable = false;
            answerGame = 0;

            refreshCurrentItem();
        }
    }

    /**
     * Finds the session word's index in gameItems and passes the child cell at that same index to
     * setViewerState, but only once all four cells exist.
     */
    private void updateViewerState(boolean show) {
        if (getContext() != null) {
            for (int i = 0; i < gameItems.size(); i++) {
                if (gameItems.get(i).getWordId() == gameSession.getWordId()) {
                    if (recyclerView != null && recyclerView.getChildCount() == 4) {
                        ImageViewer viewer = recyclerView.getChildAt(i).findViewById(ResourceIds.imagePlayer);

                        setViewerState(viewer, gameSession.getWordId(), show);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Records the final answerGame value for this word, then hands the delay estimated by
     * AppUtils.estimateDelay from the word's text and result to setDelay.
     */
    private  void checkAnswer() {

        logAnswer(sessionTag, courseId, gameSession.getWordId(), answerGame);

        long delay = AppUtils.estimateDelay(getContext(), 0L, gameSession.getText(), answerGame);

        setDelay(delay);
    }

    /**
     * Shared by option taps and refreshCurrentItem. It fills the tapped cell's text, compares its
     * word with the session word through isItemUnlocked, and colors it. A right pick ends input
     * and reports the result; a wrong pick only records the miss.
     */
    public final void bindItemView(ImageViewer viewer, TextViewCustom customTextView, int position) {
        if (getContext() == null || viewer == null || customTextView == null) {
            return;
        }

        // Pins the already-measured height so the new text, which may add a translation line,
        // cannot resize the cell; an unmeasured view (height 0) is left alone.
        int h = customTextView.getHeight();

        if (h > 0) {
            customTextView.setHeight(h);
        }

        boolean right = isItemUnlocked(getContext(), gameSession.getWordId(), gameItems.get(position).getWordId());

        if (right) {
            // In display mode 1 the variant is shown instead of the translation; for gameType 2
            // the translation is appended in parentheses, colored with the button color and
            // rendered from HTML.
            if (prefs.getDisplayMode() == 1 && gameItems.get(position).getVariant() != null) {
                String text = gameItems.get(position).getVariant();
                text += (gameType == 2 ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">   (" + gameItems.get(position).getTranslation() + ") " + "</font>") : "");
                customTextView.setText(AppUtils.htmlToSpanned(text));
            } else {
                customTextView.setText(gameItems.get(position).getTranslation());
            }

            // State 3 is the viewer state used for the right option; clearing clickable here stops
            // further taps before checkAnswer schedules the result.
            viewer.showState(courseId, 3, gameItems.get(position).getMediaData(), false);
            clickable = false;
            setAnswerState(answerGame == 0 ? 1 : answerGame);
            ((wpActivity) hostActivity.get()).setAnswerResult(1);
            checkAnswer();
        } else {
            if (prefs.getDisplayMode() == 1 && gameItems.get(position).getVariant() != null) {
                String text = gameItems.get(position).getVariant();
                text += (gameType == 2 ? ("<font color=" + AppUtils.getButtonColor(getContext()) + ">   (" + gameItems.get(position).getTranslation() + ") " + "</font>") : "");
                customTextView.setText(AppUtils.htmlToSpanned(text));
            } else {

                customTextView.setText(gameItems.get(position).getTranslation());
            }

            // Any wrong tap sets answerGame to 0, and it stays 0 for the rest of the round, so a
            // later right tap or skip does not count as a clean answer.
            answerGame = 0;

            ((wpActivity) hostActivity.get()).setAnswerResult(0);

            // isActive gates state 4 so that tapping the same wrong option again does not replay
            // its wrong-state display.
            if (gameItems.get(position).isActive()) {
                viewer.showState(courseId, 4, gameItems.get(position).getMediaData(), false);
                gameItems.get(position).setActive(false);
            }
        }

        // Portrait, or an sw resource value of 1, selects the "_2" green and red backgrounds; the
        // final background is green for the right option and red otherwise.
        int sw = getResources().getInteger(IntegerRes.sw);
        int colorId = (orientation == Configuration.ORIENTATION_PORTRAIT || sw == 1) ? DrawableIds.textview_rounded_corner_background_wp_green_2 : DrawableIds.textview_rounded_corner_background_wp_green;
        int colorIdOff = (orientation == Configuration.ORIENTATION_PORTRAIT || sw == 1) ? DrawableIds.textview_rounded_corner_background_wp_red_2 : DrawableIds.textview_rounded_corner_background_wp;

        customTextView.setBackground(ContextCompat.getDrawable(getContext(), (right) ? colorId : colorIdOff));
    }

    /**
     * Reveals the right option as if it had been tapped; bindItemView then takes its right branch
     * and calls checkAnswer. Without all four cells the call does nothing.
     */
    public final void refreshCurrentItem() {
        if (getContext() == null || recyclerView == null || recyclerView.getChildCount() != 4) {
            return;
        }

        // The loop index doubles as the child index, which relies on the adapter laying out
        // gameItems in list order.
        for (int i = 0; i < gameItems.size(); i++) {
            if (gameItems.get(i).getWordId() == gameSession.getWordId()) {
                TextViewCustom customTextView = recyclerView.getChildAt(i).findViewById(ResourceIds.wordOption);

                ImageViewer viewer = recyclerView.getChildAt(i).findViewById(ResourceIds.imagePlayer);
                bindItemView(viewer, customTextView, i);

                break;
            }
        }
    }

    /**
     * Steps through the option cells in turn, wrapping from the last back to 0. With an animation,
     * it starts it, waits, plays that option's audio and moves on. Without one, it moves on at
     * once and counts the skip.
     */
    public final void playAnimationSequence(final int position) {
        gameSession.getState();
        gameItems.size();
        // Stops the loop when the view is destroyed, the grid is not complete with four items and
        // four cells, or four cells in a row had nothing to animate. With no animations anywhere,
        // positions 0 to 3 raise skipCount to 4 and the fifth call returns, which bounds the
        // recursion.
        if (viewDestroyed || gameItems == null || gameItems.size() != 4 || skipCount >= 4 || recyclerView == null || recyclerView.getChildCount() != 4) {
            return;
        }

        final ImageViewer imageView = recyclerView.getChildAt(position).findViewById(ResourceIds.imagePlayer);

        if (imageView == null) {
            return;
        }

        int delay = 0;

        if (imageView.getAnimationDrawable() != null) {
            // The wait is three times the value AppUtils.sumItemSizes returns for this cell's
            // AnimationDrawable; zero means no wait and the cell is skipped.
            delay = AppUtils.sumItemSizes(imageView.getAnimationDrawable()) * 3;
        }

        if (delay > 0) {
            imageView.getAnimationDrawable().start();
            // The Handler is bound to the calling thread's looper, so the step runs there; the
            // loop keeps cycling until the view is destroyed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (viewDestroyed) {
                        return;
                    }
                    imageView.playAudio(gameMode != 10, gameType, courseId, gameItems.get(position).getMediaData());
                    // Playing an animation resets the skip count, so the four-skip stop only fires
                    // after a full pass with nothing to play.
                    skipCount = 0;
                    if (position + 1 >= gameItems.size()) {
                        playAnimationSequence(0);
                    } else {
                        playAnimationSequence(position + 1);
                    }
                }
            }, delay);
        } else {
            // Moves to the next position immediately, without posting, so this path recurses
            // directly.
            skipCount++;
            if (position + 1 >= gameItems.size()) {
                playAnimationSequence(0);
            } else {
                playAnimationSequence(position + 1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the flag again because the same fragment instance can create a new view after
        // onDestroyView set it.
        viewDestroyed = false;
        View rootView = inflater.inflate(ResourceIdsPrimary.game_quiz, container, false);

        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering the same subscriber twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop means IntValue events are only received while the fragment is
        // started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValue event) {
        // Only the value 1 triggers the give-up path; other values are ignored.
        if (event != null && event.getValue() == 1) {
            answerGame();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker screenTracker = new ScreenTracker();

        // The screen name tracked depends only on gameType: 2 is reported as words, anything else
        // as phrases.
        String screen = (gameType == 2 ? "screen_words_listen_choose" : "screen_phrases_listen_choose");
        screenTracker.trackScreen(getActivity(), screen);

        if (getView() != null) {
            // The root view must be focusable and hold focus for its key listener to receive the
            // Back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting on key-up, and consuming it, runs handleBack once per press instead
                    // of letting the default Back handling run.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handleBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Wraps both lists in holder objects for the Bundle, so a recreated view shows the same
        // options in the same shuffled order.
        outState.putSerializable("listWrongWords", new WrongWordsHolder(wrongWords));
        outState.putSerializable("listGameData", new GameDataList(gameItems));
        outState.putInt("AnswerGame", answerGame);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        // The performance trace covers view setup only and is stopped on both exit paths.
        Trace gameQuizViewCreateTrace=FirebasePerformance.startTrace("ListenAndChooseFragment");
        super.onViewCreated(rootView, savedInstanceState);

        int bgRed = DrawableIds.microphone_icon_bg_red_empty;
        int bgGreen = DrawableIds.microphone_icon_bg_green_title;

        if (getContext() == null) {
            gameQuizViewCreateTrace.stop();
            return;
        }

        ImageView leftIcon = rootView.findViewById(ResourceIds.ivLeftButton);

        leftIcon.setBackground(ContextCompat.getDrawable(getContext(), bgRed));

        ImageView rightIcon = rootView.findViewById(ResourceIds.ivRightButton);

        rightIcon.setBackground(ContextCompat.getDrawable(getContext(), bgGreen));

        ImageView skipIcon = rootView.findViewById(ResourceIds.ivMiddleButton);
        skipIcon.setBackground(ContextCompat.getDrawable(getContext(), getIconId(1)));

        recyclerView = rootView.findViewById(ResourceIds.gameQuizOptions);

        // The left and right buttons only replay the session word's audio; they pass false and
        // true as the third argument to playWordAudio. Both filters return false.
        TouchFadeListener bFailed = new TouchFadeListener(leftIcon, true);
        bFailed.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                ((wpActivity) hostActivity.get()).playWordAudio(gameType, gameSession.getAudio(), false, 0L);

                return false;
            }
        });

        TouchFadeListener bSuccess = new TouchFadeListener(rightIcon, true);
        bSuccess.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                ((wpActivity) hostActivity.get()).playWordAudio(gameType, gameSession.getAudio(), true, 0L);

                return false;
            }
        });

        // Modes 11 and 14 get no skip button; in other modes skipping keeps answerGame at 0 if a
        // wrong tap already happened, sets it to 2 otherwise, then reveals the right option.
        if (gameMode == 11 || gameMode == 14) {
            skipIcon.setVisibility(View.GONE);
        } else {
            TouchFadeListener bPronounced = new TouchFadeListener(skipIcon, true);
            bPronounced.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (clickable && isKeyAllowed(214)) {
                        clickable = false;
                        answerGame = (answerGame == 0 ? 0 : 2);
                        refreshCurrentItem();
                    }

                    return false;
                }
            });
        }

        // On restore nothing is rebuilt or shuffled and the intro audio is not replayed; a missing
        // holder leaves the corresponding list as it was.
        if (savedInstanceState != null) {
            WrongWordsHolder dummy = (WrongWordsHolder) savedInstanceState.getSerializable("listWrongWords");
            if (dummy != null) {
                wrongWords = dummy.getWords();
            }

            GameDataList dummyDataList = (GameDataList) savedInstanceState.getSerializable("listGameData");
            if (dummyDataList != null) {
                gameItems = dummyDataList.getItems();
            }

            clickable = savedInstanceState.getBoolean("isClickable");
            answerGame = savedInstanceState.getInt("AnswerGame");
        } else {
            // Chooses the candidate source: mode 11 draws ten random word ids, mode 14 uses the
            // challenge's word ids, and other modes ask buildOptions for ten candidates related to
            // the session word.
            if(gameMode == 11){
                WordChoiceBuilder wordChoiceBuilder = new WordChoiceBuilder(getContext(), gameType, nativeLanguageId, languageId);
                ArrayList<Integer> ids = PlacementTest.getInstance(getContext()).getRandomWordIds(gameType, 10, -1);
                wrongWords = wordChoiceBuilder.loadPresentations(ids);
            }else if(gameMode == 14) {
                WordChoiceBuilder wordChoiceBuilder = new WordChoiceBuilder(getContext(), gameType, nativeLanguageId, languageId);
                ArrayList<Integer> ids = ChallengeManager.getInstance(getContext()).getChallengeWords();
                wrongWords = wordChoiceBuilder.loadPresentations(ids);
            } else {
                WordChoiceBuilder wordChoiceBuilder = new WordChoiceBuilder(getContext(), gameType, nativeLanguageId, languageId);
                wrongWords = wordChoiceBuilder.buildOptions(
                        courseId,
                        topicId,
                        subtopicId,
                        gameMode,
                        lessonName,
                        gameSession.getWordId(),
                        gameSession.getSectionId(),
                        gameSession.getItemType(),
                        10);
            }

            // Keep only candidates that differ from the current word
            ArrayList<WordEntry2> dummyArrayList = new ArrayList<>();

            boolean usePhoneme = false;
            boolean useVariant = false;

            // A non-empty session phoneme takes precedence; the variant comparison is used only
            // when there is no phoneme.
            if (gameSession.getPhoneme() != null && !gameSession.getPhoneme().isEmpty()) {
                usePhoneme = true;
            }

            if (gameSession.getVariant() != null && !gameSession.getVariant().isEmpty()) {
                useVariant = true;
            }

            for (WordEntry2 item : wrongWords) {
                // A candidate is dropped if its text matches the session word ignoring case. When
                // the session word has no group key, every candidate is dropped here.
                if (gameSession.getText().equalsIgnoreCase(item.getText()) || gameSession.getGroupKey() == null || gameSession.getGroupKey().isEmpty()) {
                    continue;
                }

                //Prevent add same object
                if (item.getGroupKey() != null && !item.getGroupKey().isEmpty()) {
                    // Candidates in the same group as the session word, or with no group key at
                    // all, are dropped.
                    if (gameSession.getGroupKey().equalsIgnoreCase(item.getGroupKey())) {
                        continue;
                    }
                } else {
                    continue;
                }

                // Candidates with no phoneme or variant of their own are kept; those with an equal
                // one, ignoring case, are dropped.
                if (usePhoneme) {
                    String dummy = AppUtils.getPhoneme(getContext(), gameType, item.getWordId());

                    if (dummy == null || dummy.isEmpty()) {
                        dummyArrayList.add(item);
                    } else if (!gameSession.getPhoneme().equalsIgnoreCase(dummy)) {
                        dummyArrayList.add(item);
                    }
                } else if (useVariant) {
                    String dummy = item.getVariant();
                    if (dummy == null || dummy.isEmpty()) {
                        dummyArrayList.add(item);
                    } else if (!gameSession.getVariant().equalsIgnoreCase(dummy)) {
                        dummyArrayList.add(item);
                    }
                } else {
                    dummyArrayList.add(item);
                }
            }

            // Survivors are used only if at least three remain, taking the first three. For
            // example, five survivors give survivors 0 to 2, while two survivors leave wrongWords
            // as the unfiltered candidate list, whose first three entries then become options.
            if (dummyArrayList.size() > 2) {
                wrongWords = new ArrayList<>(dummyArrayList.subList(0, 3));
            }

            wrongWords.size();

            gameItems = new ArrayList<GameItem>();

            // The session word is added first and its flag is set active like the others; a
            // distractor list shorter than three simply yields fewer options.
            gameItems.add(new GameItem(gameSession.getWordId(), AppUtils.getTranslationOf(gameSession), AppUtils.getFullName(gameSession), gameSession.getVariant(), gameSession.getMediaData(), true));

            for (int i = 0; i < 3; i++) {
                if (wrongWords.size() > i) {
                    int wordId = wrongWords.get(i).getWordId();

                    gameItems.add(new GameItem(wordId, AppUtils.getTranslation(
                            getContext(),
                            gameType,
                            wordId)
                            , AppUtils.getPresentationTranslation(
                            getContext(),
                            gameType,
                            wordId),
                            wrongWords.get(i).getVariant(),
                            wrongWords.get(i).getMediaData(),
                            true));
                }
            }

            // Shuffling moves the right option to a random cell. The intro audio is requested with
            // a delay argument of 1000 and only on a fresh start.
            Collections.shuffle(gameItems);
            ((wpActivity) hostActivity.get()).playWordAudio(gameType, gameSession.getAudio(), false, 1000L);
        }

        final View viewToWait = rootView.findViewById(ResourceIds.realnoy);
        final View viewToWaitFooter = rootView.findViewById(ResourceIds.rl_GameWrapEndUnlockMessage);

        final ViewTreeObserver vtoWait = rootView.getViewTreeObserver();

        vtoWait.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getContext() == null) {
                    return;
                }

                // The listener removes itself so cell sizing and adapter setup happen once, on the
                // first measured layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int w = recyclerView.getMeasuredWidth();
                int h = viewToWait.getMeasuredHeight();
                int hFooter = 0;

                // Usable height is the wrapper's height minus the footer's height, which only
                // applies in portrait.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    hFooter = viewToWaitFooter.getMeasuredHeight();
                }

                h -= hFooter;

                // The height coefficient is the inverse of the width coefficient (10/7 for 0.70
                // and 10/6 for 0.6), so a clamped cell keeps its shape. On hinge-sensor devices in
                // portrait only the width coefficient becomes 0.7.
                float coeficientWidth = (gameType == 2) ? 0.70f : 0.6f;
                float coeficientHeight = (gameType == 2) ? (10f / 7f) : (10 / 6f);

                if (AppUtils.hasHingeAngleSensor(getContext()) && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    coeficientWidth = 0.7f;
                }

                int temp = h / 2;
                int itemWidth;
                int itemHeight;

                // In landscape, unless sw is 1, each cell takes half the width and half the
                // height. Otherwise the height is half the usable height and the width follows
                // from the coefficient.
                if (orientation != Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(IntegerRes.sw) != 1) {
                    itemWidth = w / 2;
                    itemHeight = h / 2;
                } else {
                    itemWidth = (int) (temp * coeficientWidth);
                    itemHeight = temp;
                }

                // If two cells would be wider than the grid, the width is clamped to half. For
                // example, with gameType 2 in portrait, w=600 and h=1000: the height is 500 and
                // the width 350; 700 is over 600, so the width becomes 300 and the height
                // int(300*10/7)=428.
                if ((itemWidth * 2) > w) {
                    itemWidth = w / 2;
                    itemHeight = (int) (itemWidth * coeficientHeight);
                }

                OptionAdapter adapter = new OptionAdapter(getContext(), gameType, gameItems, gameSession.getWordId(), courseId, lessonType, itemWidth, itemHeight);
                recyclerView.setAdapter(adapter);

                // At most two views per row with scrolling off gives two centered rows of two.
                ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                        .setChildGravity(Gravity.CENTER)
                        .setScrollingEnabled(false)
                        .setMaxViewsInRow(2)
                        .setGravityResolver(new IChildGravityResolver() {
                            @Override
                            public int getItemGravity(int position) {
                                return Gravity.CENTER;
                            }
                        })
                        .setOrientation(ChipsLayoutManager.HORIZONTAL)
                        .setRowStrategy(ChipsLayoutManager.STRATEGY_CENTER_DENSE)
                        .withLastRow(true)
                        .build();

                recyclerView.setLayoutManager(chipsLayoutManager);

                adapter.setOnOptionClickListener(new OptionAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(ImageViewer viewer, TextViewCustom customTextView, int position) {
                        // Taps after a right answer, skip or give-up are ignored because those
                        // paths clear clickable.
                        if (!clickable) {
                            return;
                        }
                        bindItemView(viewer, customTextView, position);
                    }
                });

                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getContext() == null) {
                            return;
                        }

                        // This second listener waits until the cells exist, since
                        // updateViewerState and playAnimationSequence both need four children, and
                        // it removes itself to run once.
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Modes 11 and 14 skip the hint display; every mode starts the animation
                        // loop from the first cell.
                        if (gameMode != 11 && gameMode != 14)
                            updateViewerState(showHints);

                        playAnimationSequence(0);
                    }
                });

            }
        });

        gameQuizViewCreateTrace.stop();
    }
}
