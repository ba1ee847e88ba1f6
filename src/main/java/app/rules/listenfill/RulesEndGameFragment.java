/*
 * Shows the end-of-game result screen: star progress, earned reward counts, and two expandable
 * lists of correctly and wrongly answered words grouped by their parent media. On first creation
 * initViews turns the session results into word groups and records progress, XP and study time
 * once. On a rotation it rebuilds the lists from the saved bundle. setupButtons then wires the
 * correct/wrong buttons, which share the selectedBtn and tipShown state and call showWordList to
 * fill the RecyclerView. A background thread looks up the current achievement, and a lock on the
 * fragment coordinates it with the continue button so the game is finished once, by whichever runs
 * last.
 */
package app.rules.listenfill;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.StarProgressView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.adapters.ChipAdapter;
import app.billing.ProgressCalculator;
import app.billing.StudyTracker;
import app.billing.XpAwarder;
import app.media.AchievementManager;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.storage.AlphabetDatabase;
import app.storage.Database;

import app.stars.StarItem;

import app.wordlists.ItemListHolder;
import app.wordlists.ParentInfo;
import app.wordlists.WordGroup;
import app.model.WordItem;

import java.util.ArrayList;
import java.util.Arrays;

import dialogs.DelayedDialog;

import app.lesson.FormRangeLoader;

import app.animation.FadeAnimator;
import app.animation.ResultItemAnimator;
import app.animation.ResultAnimation;

import com.google.firebase.perf.FirebasePerformance;

/**
 * Holds the result state for one end-of-game screen; the public int fields act as small state
 * codes shared between initViews, the button listeners and the layout callback.
 */
public class RulesEndGameFragment extends BaseFragment {

    public Context context;
    /**
     * Cached sizes of correctList and wrongList, set in initViews before setupButtons reads them.
     */
    public int correctCount = 0;

    public int wrongCount = 0;
    public int orientation = -1;
    /**
     * 1 while the achievement lookup is still running, 2 once the background thread has finished
     * it; read and written only under the fragment's lock.
     */
    public int buttonMode = 1;
    /**
     * 0 when no list is open, 1 when the correct list is open, 2 when the wrong list is open;
     * saved across rotation.
     */
    public int selectedBtn = 0;

    public View rootView;

    public boolean positiveResult;
    /**
     * Sum of the stars of every StarItem on first creation, for example 1 + 2 + 3 = 6, and
     * restored from the bundle after rotation.
     */
    public float progress;
    /**
     * Written by the background thread and read by the continue button once buttonMode shows the
     * lookup has finished.
     */
    public AchievementManager.AchievementLevel selectedItem;
    public ArrayList<StarItem> starItems = new ArrayList<>();
    public ArrayList<WordGroup> correctList = new ArrayList<>();
    public ArrayList<WordGroup> wrongList = new ArrayList<>();

    /**
     * Animation state passed to ResultAnimation: 0 before any list has been opened, 1 when a list
     * is shown, 2 when it has been collapsed again, 3 after switching from the other list.
     */
    public int tipShown = 0;
    /**
     * Distance the buttons slide, measured from buttons_box after layout: its width on wide
     * landscape layouts, its height otherwise.
     */
    public int slideSize;
    /**
     * Set by the continue button; if the background thread sees it, the thread finishes the game
     * itself.
     */
    public boolean finishRequested = false;
    public DelayedDialog pendingSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_rules_end_game, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen logs it again.
        new ScreenTracker().trackScreen(getActivity(), "screen_alpha_rules_end_game");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The word groups are stored instead of rebuilt because rebuilding them needs the session
        // data, and redoing the first-creation path would repeat the progress, XP and study-time
        // updates.
        super.onSaveInstanceState(outState);
        /* Persist present chunk items to render after rotation */
        outState.putSerializable("listCorrect", new ItemListHolder(correctList));
        outState.putSerializable("listWrong", new ItemListHolder(wrongList));
        outState.putBoolean("pos", positiveResult);
        outState.putFloat("progress", progress);
        outState.putInt("selectedBtn", selectedBtn);
        // pendingSave is cancelled here, and a restored fragment sets it to null instead of
        // creating it again.
        if (pendingSave != null) {
            pendingSave.cancel();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The trace covers only the synchronous view setup; the thread started below is not waited
        // for before trace.stop.
        final Trace trace = FirebasePerformance.startTrace("RulesEndGame");
        super.onViewCreated(view, savedInstanceState);
        this.context = getActivity();
        this.rootView = view;
        initViews(savedInstanceState);

        // Looks up the achievement off the main thread and then decides whether the game must be
        // finished from here.
        new Thread() {
            @Override
            public void run() {

                // parentId selects which achievement is looked up; a null result later leads to
                // finishGame(-1, 0L) instead of finishWithAchievement.
                selectedItem = new AchievementManager().findCurrentAchievement(getContext(), parentId);
                final boolean finishNow;
                // The mode switch and the read of finishRequested happen under the same lock as
                // the continue click. If the click came first, this thread sees finishNow true and
                // finishes; if the click comes later, it sees buttonMode 2 and finishes itself, so
                // the game is finished once.
                synchronized (RulesEndGameFragment.this) {
                    buttonMode = 2;
                    finishNow = finishRequested;
                }

                // getContext becomes null once the fragment is detached, and then the activity is
                // not told about the loaded data.
                if (getContext() != null) {
                    ((AbstractActivity) getContext()).onEndGameDataLoaded();
                }

                if (finishNow) {

                    if (selectedItem != null) {
                        session.finishWithAchievement(selectedItem);
                    } else {
                        session.finishGame(-1, 0L);
                    }
                }
            }
        }.start();

        trace.stop();
    }


    /**
     * Binds all views, works out or restores the result data, sets up reward and skip handling,
     * and finally calls setupButtons, which needs correctCount and wrongCount to be set first.
     */
    public void initViews(Bundle savedInstanceState) {
        final RelativeLayout starsBox = rootView.findViewById(ResourceIds.stars_box);
        final StarProgressView starProgress = rootView.findViewById(ResourceIds.star_progress);
        View endGameRewardsRow = rootView.findViewById(ResourceIds.rewards_row);
        final LottieAnimationView lottie = rootView.findViewById(ResourceIds.end_game_animation);
        LinearLayout errorsBox = rootView.findViewById(ResourceIds.errors_box);
        LinearLayout correctBox = rootView.findViewById(ResourceIds.correct_box);
        TextView errorsText = rootView.findViewById(ResourceIds.errors_text);
        TextView correctText = rootView.findViewById(ResourceIds.correct_text);
        final RelativeLayout leftPanel = rootView.findViewById(ResourceIds.left_panel);
        final View rightPanel = rootView.findViewById(ResourceIds.right_panel);
        final ConstraintLayout footerBox = rootView.findViewById(ResourceIds.footer_box);
        final View playLearnButton = rootView.findViewById(ResourceIds.play_learn_button);
        View continueButton = rootView.findViewById(ResourceIds.continue_button);

        // A new pendingSave is created on every call; the restore branch below sets it back to
        // null.
        pendingSave = new DelayedDialog();
        orientation = getResources().getConfiguration().orientation;

        // starItems is taken from the session on every call, including after rotation, although
        // progress is recomputed from it only on first creation.
        starItems = session.getStarItems();

        /* Hide the play & learn button for this game type */
        if (gameType == 4) {
            playLearnButton.setVisibility(View.GONE);
        }

        /* Generate the data about the correct and wrong words depending of the session results and game */
        if (savedInstanceState == null) {

            // progress starts at 0 on a new fragment, so this loop gives the plain sum of stars.
            if (starItems != null) {
                for (int i = 0; i < starItems.size(); i++) {
                    progress += starItems.get(i).getStars();
                }
            }

            /* If some bonus was earned, update the progress */
            if (session.getEarnedCurrency() > 0 || session.getEarnedBonus() > 0) {
                // Only runs when the session earned currency or a bonus. Because it sits in the
                // first-creation branch, a rotation does not count the same rewards twice.
                ProgressCalculator progressCalculator = new ProgressCalculator();
                progressCalculator.updateProgress(context, parentId, session.getEarnedCurrency(), session.getEarnedBonus());

                /* Log the earned currency */
                if (context instanceof AuthOnboardingActivity) {
                    ((AuthOnboardingActivity) context).logEarnCurrency(session.getEarnedCurrency());
                }
            }

            /* Generate the words for the correct  / wrong  words depending of the game type */
            correctList = (gameType == 2) ? buildWordGroupsByMedia(true) : buildWordGroupsByIds(true);
            // gameType 2 groups words by the media under parentMediaId and filters on error
            // counts; every other type groups by the parents of the played media and filters on
            // isCorrect.
            wrongList = (gameType == 2) ? buildWordGroupsByMedia(false) : buildWordGroupsByIds(false);

            // XP is awarded only for gameType 2, using the summed progress and the raw word
            // entries.
            if (gameType == 2) {
                final XpAwarder xpAwarder = new XpAwarder();
                xpAwarder.awardXp(context, starItems, progress, wordEntries);
            }

            /* Record the time spent in the game */
            StudyTracker studyTracker = new StudyTracker();
            // The duration is reset right after it is added, so a second pass over this code would
            // add nothing further.
            studyTracker.addDuration(context, AppUtils.getOrCreateStoredValue(context), session.getGameDuration());
            session.resetGameDuration();

            /* Select a list by default on landscape layouts */
            if (getResources().getInteger(IntegerRes.device_type) != 1 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Opens the larger list by default, with ties going to the correct list: 3 correct
                // and 3 wrong gives 1, while 2 correct and 5 wrong gives 2.
                selectedBtn = (correctList.size() >= wrongList.size()) ? 1 : 2;
                tipShown = 1;
            }
        } else {//Screen rotated and we have to reconstruct the positive and negative list from data provided in savedInstanceState

            // Restored path: values come from the bundle, and none of the progress, XP or duration
            // updates run again.
            pendingSave = null;
            progress = savedInstanceState.getFloat("progress");
            positiveResult = savedInstanceState.getBoolean("pos");

            // A missing holder leaves the list as the empty ArrayList from the field initializer.
            ItemListHolder holder = (ItemListHolder) savedInstanceState.getSerializable("listCorrect");
            if (holder != null) {
                correctList = holder.getItems();
            }

            holder = (ItemListHolder) savedInstanceState.getSerializable("listWrong");
            if (holder != null) {
                wrongList = holder.getItems();
            }

            // A list that was open before rotation stays open; otherwise wide landscape layouts
            // choose a default in the same way as on first creation.
            selectedBtn = savedInstanceState.getInt("selectedBtn");
            if (selectedBtn == 1 || selectedBtn == 2) {
                tipShown = 1;
            } else if (getResources().getInteger(IntegerRes.device_type) != 1 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                selectedBtn = (correctList.size() >= wrongList.size()) ? 1 : 2;
                tipShown = 1;
            }
        }

        /* Get the correct words list size and wrong word list size */
        correctCount = correctList.size();
        // These counts drive the button labels, the dimming and the conditions in the click
        // listeners.
        wrongCount = wrongList.size();

        /* Set the correct star by progress */
        starProgress.setStars(totalStars, progress, true);

        // On first creation the stars, panels and footer start hidden and are handed to
        // showEndGameAnimation with animateIntro; after rotation the intro is always passed false
        // and the stars are not animated.
        if (savedInstanceState == null) {

            starProgress.setVisibility(View.INVISIBLE);
            leftPanel.setVisibility(View.INVISIBLE);
            rightPanel.setVisibility(View.INVISIBLE);
            footerBox.setVisibility(View.INVISIBLE);

            ((AbstractActivity) context).showEndGameAnimation(lottie, progress, animateIntro, starProgress, leftPanel, rightPanel, footerBox);
            // Without an intro animation the star view is switched to its final, non-animated
            // state.
            if (!animateIntro) {
                starProgress.setAnimated(false);
            }
        } else {

            ((AbstractActivity) context).showEndGameAnimation(lottie, progress, false, starProgress, leftPanel, rightPanel, footerBox);
            starProgress.setAnimated(false);

        }

        // errorsBox shows the earned bonus and correctBox the earned currency; each is hidden when
        // its value is zero or below.
        if (session.getEarnedBonus() <= 0) {
            errorsBox.setVisibility(View.GONE);
        } else {
            errorsText.setText("+" + session.getEarnedBonus());
        }

        if (session.getEarnedCurrency() <= 0) {
            correctBox.setVisibility(View.GONE);
        } else {
            correctText.setText("+" + session.getEarnedCurrency());
        }

        // The whole rewards row is hidden only when both values are zero or below.
        if (session.getEarnedBonus() <= 0 && session.getEarnedCurrency() <= 0) {
            endGameRewardsRow.setVisibility(View.GONE);
        }

        // Both button filters return false after running their action; clearing clickPending first
        // means a second tap before it is set again does nothing.
        new TouchFadeListener(playLearnButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {

                // A tap only starts Play & Learn while clickPending is set.
                if (clickPending) {
                    clickPending = false;
                    session.startPlayAndLearn();
                }

                return false;
            }
        });

        new TouchFadeListener(continueButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {

                // A detached fragment has no context, and such a tap is ignored while clickPending
                // stays set.
                if (clickPending && getContext() != null) {

                    clickPending = false;
                    final boolean loading;
                    // Pairs with the lock in the background thread: setting finishRequested and
                    // reading buttonMode together means a tap during loading only reports
                    // onContinueWhileLoading, and the thread then finishes the game.
                    synchronized (RulesEndGameFragment.this) {
                        finishRequested = true;
                        loading = buttonMode == 1;
                    }

                    if (loading) {
                        ((AbstractActivity) getContext()).onContinueWhileLoading();
                    } else if (selectedItem != null) {
                        session.finishWithAchievement(selectedItem);
                    } else {
                        session.finishGame(-1, 0L);
                    }
                }

                return false;
            }
        });

        /* Skip the end game board with chest on click */
        starsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chest view exists only until the first skip, because its parent is removed
                // below; later taps find null and do nothing.
                LottieAnimationView chest = rootView.findViewById(ResourceIds.chest_animation);
                if (chest != null) {
                    AppPreferences.incrementSkipEndGameAnimation(context);

                    lottie.setVisibility(View.VISIBLE);
                    // The main animation continues from the chest's current progress instead of
                    // restarting from zero.
                    lottie.setProgress(chest.getProgress());
                    lottie.playAnimation();
                    starsBox.removeView((View) chest.getParent());
                    starProgress.setAnimated(false);
                    leftPanel.setVisibility(View.VISIBLE);
                    rightPanel.setVisibility(View.VISIBLE);
                    footerBox.setVisibility(View.VISIBLE);

                    // Only leftPanel and footerBox fade in; rightPanel is just made visible.
                    new FadeAnimator().start(leftPanel, 350, 0);
                    new FadeAnimator().start(footerBox, 350, 0);

                    //remove the overlay layout
                    RelativeLayout layout = (RelativeLayout) starsBox.findViewById(ResourceIds.overlay_layout);
                    // The overlay may be absent, so it is removed only when it is found.
                    if (layout != null) {
                        starsBox.removeView(layout);
                    }
                }
            }
        });

        setupButtons(rootView);
    }

    /*
     * Populate and animate buttons layout with all data required
     *
     * @param layout
     */
    public final void setupButtons(final View layout) {
        final ConstraintLayout box = layout.findViewById(ResourceIds.buttons_box);
        final RelativeLayout positiveBtn = layout.findViewById(ResourceIds.positive_button);
        final RelativeLayout negativeBtn = layout.findViewById(ResourceIds.negative_button);
        final RelativeLayout playLearnBtn = layout.findViewById(ResourceIds.play_learn_box);
        final ImageView positiveIcon = layout.findViewById(ResourceIds.positive_icon);
        final ImageView negativeIcon = layout.findViewById(ResourceIds.negative_icon);

        final TextViewCustom positiveText = layout.findViewById(ResourceIds.positive_text);
        final TextViewCustom negativeText = layout.findViewById(ResourceIds.negative_text);

        positiveIcon.setImageResource(DrawableIds.ic_positive);
        negativeIcon.setImageResource(DrawableIds.ic_negative);

        // device_type other than 1 counts as a larger device; wide layouts are larger devices in
        // landscape.
        final boolean biggerDevice = getResources().getInteger(IntegerRes.device_type) != 1;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Collapses the Play & Learn box along the axis the buttons slide on: height on phones or
        // in portrait, width on wide layouts.
        if (!biggerDevice || portrait) {
            playLearnBtn.getLayoutParams().height = 0;
        } else {
            playLearnBtn.getLayoutParams().width = 0;
        }

        //first scene setup
        if (correctCount <= 0) {
            // Dims the positive button when there are no correct words, or else the negative
            // button when there are no wrong words; when both counts are zero only the positive
            // button is dimmed.
            positiveBtn.setAlpha(0.5f);
        } else if (wrongCount <= 0) {
            negativeBtn.setAlpha(0.5f);
        }

        positiveText.setText(String.valueOf(correctCount));
        negativeText.setText(String.valueOf(wrongCount));

        // slideSize needs measured sizes, so the restored list selection is replayed after the
        // first layout pass.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Returns before removing the listener when the fragment is detached, so nothing
                // is measured or animated then.
                if (getContext() == null || !isAdded() || layout.getViewTreeObserver() == null) {
                    return;
                }

                // Removed on the first valid pass, so later layout passes do not replay the
                // selection.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                slideSize = ((orientation != Configuration.ORIENTATION_PORTRAIT && biggerDevice) ? box.getMeasuredWidth() : box.getMeasuredHeight());

                // No list is selected, so nothing is replayed.
                if (selectedBtn != 1 && selectedBtn != 2) {
                    return;

                } else if (selectedBtn == 1) {
                    showWordList(true);
                    tipShown = 1;
                    // The short 50 ms animation jumps straight to the open state that was selected
                    // before rotation or by the landscape default.
                    ResultAnimation animator = new ResultAnimation(getContext(), layout, positiveBtn, negativeBtn, playLearnBtn, slideSize, tipShown, correctCount);
                    animator.setDuration(50);
                    positiveBtn.startAnimation(animator);

                } else {
                    showWordList(false);
                    tipShown = 1;
                    ResultAnimation animator = new ResultAnimation(getContext(), layout, negativeBtn, positiveBtn, playLearnBtn, slideSize, tipShown, wrongCount);
                    animator.setDuration(50);
                    negativeBtn.startAnimation(animator);
                }
            }
        });

        // Opens, closes or switches to the correct-words list depending on the layout and on
        // selectedBtn and tipShown.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getContext() == null) {
                    return;
                }

                /* Wide layout: both lists fit side by side */
                if (orientation != Configuration.ORIENTATION_PORTRAIT && biggerDevice) {
                    // On wide layouts both lists fit side by side, so a tap here only switches
                    // when the wrong list is open and there are correct words to show.
                    if (selectedBtn == 2 && correctCount > 0) {
                        tipShown = 3;
                        selectedBtn = 1;
                        showWordList(true);

                        // tipShown 3 tells ResultAnimation that this is a switch from the other
                        // list.
                        ResultAnimation animator = new ResultAnimation(getContext(), layout, positiveBtn, negativeBtn, playLearnBtn, slideSize, tipShown, wrongCount);
                        animator.setDuration(360);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        view.startAnimation(animator);
                        animator.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Reapplies the dimming after the animation when there are no
                                // correct words.
                                if (correctCount == 0) {
                                    positiveBtn.setAlpha(0.5f);
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                } else if (correctCount > 0 || (selectedBtn == 1 && (tipShown == 1 || tipShown == 3))) {

                    // Runs when there are correct words, or to collapse the correct list when it
                    // is open but empty.
                    setAnimatedButton(1);
                    showWordList(true);

                    // Example in portrait: from selectedBtn 0 and tipShown 0 a tap gives 1/1 and
                    // opens the list, the next gives 0/2 and collapses it, and the next gives 1/1
                    // again; with the wrong list open, a tap switches to 1/3.
                    if (selectedBtn != 1 && selectedBtn != 0) {
                        tipShown = 3;
                        selectedBtn = 1;
                    } else if (tipShown == 0) {
                        tipShown = 1;
                        selectedBtn = 1;
                    } else if (tipShown == 1 && (orientation == Configuration.ORIENTATION_PORTRAIT || !biggerDevice)) {
                        tipShown = 2;
                        selectedBtn = 0;
                    } else if (tipShown == 2) {
                        tipShown = 1;
                        selectedBtn = 1;
                    } else if (tipShown == 3 && (orientation == Configuration.ORIENTATION_PORTRAIT || !biggerDevice)) {
                        tipShown = 2;
                        selectedBtn = 0;
                    }

                    // The same animation handles opening, collapsing and switching, chosen by the
                    // tipShown value set above.
                    ResultAnimation animator = new ResultAnimation(getContext(), layout, positiveBtn, negativeBtn, playLearnBtn, slideSize, tipShown, wrongCount);
                    animator.setDuration(360);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    view.startAnimation(animator);
                    animator.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (correctCount == 0) {
                                positiveBtn.setAlpha(0.5f);
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });

        // Mirrors the positive button for the wrong-words list, with selectedBtn 2 as its open
        // state.
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getContext() == null) {
                    return;
                }

                /* Wide layout: both lists fit side by side */
                if (orientation != Configuration.ORIENTATION_PORTRAIT && biggerDevice) {
                    // On wide layouts this only switches when the correct list is open and there
                    // are wrong words.
                    if (selectedBtn == 1 && wrongCount > 0) {
                        tipShown = 3;
                        selectedBtn = 2;
                        showWordList(false);

                        ResultAnimation animator = new ResultAnimation(getContext(), layout, negativeBtn, positiveBtn, playLearnBtn, slideSize, tipShown, correctCount);
                        animator.setDuration(360);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        view.startAnimation(animator);
                        animator.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                if (wrongCount == 0) {
                                    negativeBtn.setAlpha(0.5f);
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                } else if (wrongCount > 0 || (selectedBtn == 2 && (tipShown == 1 || tipShown == 3))) {

                    // Example: with the correct list open (selectedBtn 1) a tap gives selectedBtn
                    // 2 and tipShown 3; tapping again gives 0 and 2, which collapses the list.
                    showWordList(false);

                    // Unlike the positive button, the tipShown 1 and 3 cases here collapse the
                    // list without checking orientation.
                    if (selectedBtn != 2 && selectedBtn != 0) {
                        tipShown = 3;
                        selectedBtn = 2;
                    } else if (tipShown == 0) {
                        tipShown = 1;
                        selectedBtn = 2;
                    } else if (tipShown == 1) {
                        tipShown = 2;
                        selectedBtn = 0;
                    } else if (tipShown == 2) {
                        tipShown = 1;
                        selectedBtn = 2;
                    } else if (tipShown == 3) {
                        tipShown = 2;
                        selectedBtn = 0;
                    }

                    // The buttons are passed in the opposite order to the positive case, so the
                    // negative button is the one that slides.
                    ResultAnimation animator = new ResultAnimation(getContext(), layout, negativeBtn, positiveBtn, playLearnBtn, slideSize, tipShown, correctCount);
                    animator.setDuration(360);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    view.startAnimation(animator);
                    animator.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // Keeps the negative button dimmed after the animation when there are
                            // no wrong words.
                            if (wrongCount == 0) {
                                negativeBtn.setAlpha(0.5f);
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });
    }

    /*
     * Build the groups of correct or wrong words, one group per media under the current parent media
     *
     * @param filterCorrect true for the correct words, false for the wrong ones
     * @return a list with the word groups
     */
    public final ArrayList<WordGroup> buildWordGroupsByMedia(boolean filterCorrect) {
        // Returns an empty list when there are no word entries, so a missing session never reaches
        // the database.
        ArrayList<WordGroup> map = new ArrayList<>();
        ArrayList<WordItem> array = new ArrayList<>();
        Cursor cursor;
        Cursor cursor2;

        if (wordEntries == null || wordEntries.isEmpty()) {
            return map;
        }

        // Lists the child media of parentMediaId in the stored language; each row can become one
        // word group.
        String query = "Select MediaID, InfoS1 from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and ParentMediaID = " + parentMediaId;

        Database db = AlphabetDatabase.getInstance(context);
        cursor = db.query(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);

                    // Keeps only the entries of the current course, parent media, media row and
                    // game type.
                    for (int i = 0; i < wordEntries.size(); i++) {
                        if (wordEntries.get(i).getCourseId() == courseId &&
                                wordEntries.get(i).getParentMediaId() == parentMediaId &&
                                wordEntries.get(i).getMediaId() == cursor.getInt(0) &&
                                wordEntries.get(i).getGameType() == gameType) {
                            int courseID = wordEntries.get(i).getCourseId();
                            int parentMediaID = wordEntries.get(i).getParentMediaId();
                            int mediaID = wordEntries.get(i).getMediaId();

                            // With filterCorrect true an entry with errorCount 2 gives -1 and is
                            // skipped, while errorCount 0 keeps its word ID; with false the
                            // opposite holds.
                            int currentWordID = (filterCorrect ? ((wordEntries.get(i).getErrorCount() > 0) ? -1 : wordEntries.get(i).getWordId()) : ((wordEntries.get(i).getErrorCount() <= 0) ? -1 : wordEntries.get(i).getWordId()));

                            if (currentWordID == -1) {
                                continue;
                            }

                            // Each matching word is looked up on its own and becomes one WordItem;
                            // a word ID missing from WordParameters adds nothing.
                            cursor2 = db.query("SELECT WordID, wordRep FROM WordParameters where WordID = " + currentWordID);
                            if (cursor2 != null) {
                                if (cursor2.getCount() > 0) {
                                    cursor2.moveToFirst();
                                    array.add(new WordItem(cursor2.getInt(0), cursor2.getString(1)));
                                    int cWordID = cursor2.getInt(0);
                                    String word = cursor2.getString(1);
                                }
                                cursor2.close();
                            }
                            cursor2 = null;

                        }
                    }

                    // A media row with no matching words adds no group, so the result can be
                    // shorter than the number of rows.
                    if (!array.isEmpty()) {
                        FormRangeLoader formRangeLoader = new FormRangeLoader(context);
                        // InfoS1 is used to look up the group name; an unknown parent gives an
                        // empty name.
                        ParentInfo parentInfo = formRangeLoader.findParent(cursor.getString(1));
                        String groupName = parentInfo != null ? parentInfo.getName() : "";

                        // A copy is stored because array is cleared and reused for the next media
                        // row.
                        map.add(new WordGroup(new ArrayList<>(array), groupName));
                        array.clear();
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
            cursor = null;
        }

        return map;
    }

    /*
     * Build the groups of correct or wrong words, one group per parent media of the played media
     *
     * @param filterCorrect true for the correct words, false for the wrong ones
     * @return a list with the word groups
     */
    public final ArrayList<WordGroup> buildWordGroupsByIds(boolean filterCorrect) {
        // Collects the parents of every played media, then gathers the matching word IDs under
        // each parent and fetches their texts in one query per group.
        Cursor cursor;
        Cursor cursor2;

        String wordIDs = "";
        // Joins the media IDs of all entries with commas, for example 11 and 12 become "11, 12".
        for (int i = 0; i < wordEntries.size(); i++) {
            wordIDs += wordEntries.get(i).getMediaId();
            if (i < wordEntries.size() - 1) {
                wordIDs += ", ";
            }
        }

        ArrayList<WordGroup> map = new ArrayList<>();
        ArrayList<WordItem> array = new ArrayList<>();

        // The inner select turns the played media into their parent media, and the outer select
        // returns each parent once, with its InfoS1 text.
        String query = "Select MediaID, InfoS1 from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and MediaID in " +
                "(Select ParentMediaID from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and MediaID in (" + wordIDs + "))";

        Database db = AlphabetDatabase.getInstance(context);
        cursor = db.query(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    ArrayList<String> wordIds = new ArrayList<>();

                    cursor2 = db.query("Select MediaID from Media where ParentMediaID = " + cursor.getInt(0));
                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            while (!cursor2.isAfterLast()) {

                                // Entries whose correctness matches filterCorrect and whose media
                                // is a child of this parent add their word ID; the same ID can be
                                // added more than once.
                                for (int i = 0; i < wordEntries.size(); i++) {
                                    if (wordEntries.get(i).isCorrect() == filterCorrect &&
                                            wordEntries.get(i).getMediaId() == cursor2.getInt(0)) {
                                        wordIds.add(String.valueOf(wordEntries.get(i).getWordId()));
                                    }
                                }

                                cursor2.moveToNext();
                            }
                        }

                        cursor2.close();
                    }
                    cursor2 = null;

                    if (!wordIds.isEmpty()) {
                        // Arrays.toString gives "[5, 9]", which becomes "(5, 9)" for the IN
                        // clause; repeated IDs still return each WordParameters row once.
                        String selection = Arrays.toString(wordIds.toArray(new String[wordIds.size()])).replace("[", "(").replace("]", ")");
                        cursor2 = db.query("SELECT WordID, wordRep FROM WordParameters where WordID in " + selection);
                        if (cursor2 != null) {
                            if (cursor2.getCount() > 0) {
                                cursor2.moveToFirst();
                                while (!cursor2.isAfterLast()) {

                                    array.add(new WordItem(cursor2.getInt(0), cursor2.getString(1)));

                                    cursor2.moveToNext();
                                }
                            }
                            cursor2.close();
                        }
                        cursor2 = null;

                        // A parent whose words are all missing from WordParameters adds no group.
                        if (!array.isEmpty()) {
                            FormRangeLoader formRangeLoader = new FormRangeLoader(context);
                            ParentInfo parentInfo = formRangeLoader.findParent(cursor.getString(1));
                            String groupName = parentInfo != null ? parentInfo.getName() : "";

                            map.add(new WordGroup(new ArrayList<>(array), groupName));
                            array.clear();
                        }
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
            cursor = null;
        }

        return map;
    }

    /*
    * Show the correct or wrong word list
    *
    * @param isLeft true to show the correct words, false for the wrong ones
    */

    public final void showWordList(boolean isLeft) {
        // A copy of the selected list is handed to the adapter, so the adapter is not given the
        // fields themselves.
        ArrayList<WordGroup> list = new ArrayList<>();

        if (rootView != null) {
            TextView textTitle = rootView.findViewById(ResourceIds.word_list_title);

            if (isLeft) {
                list.addAll(correctList);
                textTitle.setText(getResources().getString(StringIds.correct_words_title));
            } else {
                list.addAll(wrongList);
                textTitle.setText(getResources().getString(StringIds.wrong_words_title));
            }

            RecyclerView recyclerView = rootView.findViewById(ResourceIds.word_list);
            // Each call creates a new layout manager and adapter, replacing whatever list was
            // shown before.
            if (!list.isEmpty()) {

                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // The item animator gets 1 for the correct list and 2 for the wrong list.
                recyclerView.setItemAnimator(new ResultItemAnimator(!isLeft ? 2 : 1));
                RecyclerView.Adapter adapter = new ChipAdapter(context, list);
                recyclerView.setAdapter(adapter);
            } else {
                // INVISIBLE rather than GONE keeps the list's space in the layout, and the title
                // above was still updated.
                recyclerView.setVisibility(View.INVISIBLE);
            }

        }
    }
}
