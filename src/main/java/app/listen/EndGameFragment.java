/*
 * Shows the results screen after a game round. It reads the round's outcome from the fragment
 * arguments and credits earned flowers and bees once. It fills the star bar and the correct and
 * wrong counters, and lets the user open a list of correct or wrong items, where a tap can move an
 * item to the other list. selectedButton and selectionMade are shared by the two counter-button
 * listeners, the post-layout restore and onSaveInstanceState. A background thread looks up the
 * current achievement, and continueGameFlow picks the next screen from loadState and
 * achievementData. onViewCreated must fill the answer lists and counters before setupLabels and
 * bindButtons run, because both read them.
 */
package app.listen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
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
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.StarProgressView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import app.adapters.WordAdapter;
import app.animation.FadeAnimator;
import app.animation.ResultAnimation;
import app.animation.ResultItemAnimator;
import app.billing.LearningProgressTask;
import app.billing.ProgressCalculator;
import app.games.screens.BaseGameFragment;
import app.media.AchievementManager;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import events.GameEvent;
import app.model.PhraseEntry;
import app.model.ResultListSerializable;
import app.model.WordEntry;
import app.model.WordItem;
import app.model.WordListParcel;
import app.model.WordListSerializable;
import models.WordResult;
import endgame.InAppNotifications;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.LayoutIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import org.greenrobot.eventbus.EventBus;
import androidx.core.content.ContextCompat;
import com.google.firebase.perf.FirebasePerformance;

/**
 * Inherits handsFree, lessonType, packType, choiceState, circleGameId, the word lists and
 * activityRef from BaseGameFragment; only the fields below are set here.
 */
public class EndGameFragment extends BaseGameFragment {
    public View rootView;
    public LinearLayout continueLayout;
    /**
     * selectedButton is 0 when no list is open, 1 for the correct (left) list and 2 for the wrong
     * (right) list. selectionMade takes 0 to 3 and is handed to ResultAnimation as the
     * expand/collapse/switch state. measuredSize is the buttons container's measured height or
     * width, filled after the first layout pass.
     */
    public int selectedButton = 0, selectionMade = 0, measuredSize;
    public int gameMode;
    public int flowers;
    /**
     * Per-item outcomes passed in the arguments; read only by computeProgress.
     */
    public ArrayList<WordResult> sessionResults;
    /**
     * Both lists feed showWordList; in phrase mode they come from the arguments, otherwise
     * loadAnswerLists rebuilds them from wordList.
     */
    public ArrayList<WordItem> wrongWords = new ArrayList<>();
    public ArrayList<WordItem> correctWords = new ArrayList<>();
    /**
     * Source for loadAnswerLists and setupLabels; its entries' wrong flags change when a word is
     * tapped in a list.
     */
    public ArrayList<WordEntry> wordList;
    public int correctAnswers = 0;
    public int wrongAnswers = 0;
    public int bees = 0;
    public float subtopicProgress;
    public StarProgressView starProgress;
    /**
     * 1 until the achievement lookup posts back to the main thread, then 2; continueGameFlow
     * branches on it.
     */
    public int loadState = 1;
    public AchievementManager.AchievementLevel achievementData;
    /**
     * Saved across recreation so the background lookup can still run continueGameFlow when the
     * user pressed continue before it finished.
     */
    public boolean continueClicked = false;
    public View continueView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // handsFree is restored before inflating because it decides which layout is used.
        if (savedInstanceState != null) {
            handsFree = savedInstanceState.getBoolean("hands_free");
        }
        return inflater.inflate(handsFree ?
                LayoutIds.fragmentEndGameHandsFree : LayoutIds.fragmentEndGame, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
        starProgress = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        ScreenTracker screenTracker = new ScreenTracker();
        // lessonType 2 is tracked as the words screen, every other value as the phrases screen.
        screenTracker.trackScreen(getActivity(), lessonType == 2 ? "screen_words_end_game" : "screen_phrases_end_game");
        // handle the back key
        if (getView() != null) {
            // The view must be focusable and focused to receive key events through the listener
            // below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back is handled, so one press posts one event; returning
                    // true keeps the default back handling from running.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        EventBus.getDefault().post(new GameEvent(playerId, 1));
                        return true;
                    } else return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateView and onViewCreated; handsFree in particular must
        // be restored before inflation.
        outState.putInt("selectedBtn", selectedButton);
        outState.putInt("flowers", flowers);
        outState.putBoolean("hands_free", handsFree);
        outState.putBoolean("continueClicked", continueClicked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers the whole setup and is stopped on both the early return and the normal
        // end.
        Trace myTrace = FirebasePerformance.startTrace("EndGameFragment");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Without a context the resource lookups and activity casts below would fail, so setup is
        // skipped.
        if (getContext() == null) {
            // stop tracing
            myTrace.stop();
            return;
        }

        RelativeLayout rootContainer = view.findViewById(ResourceIdsPrimary.reTb);
        starProgress = view.findViewById(ResourceIdsPrimary.stPb);
        RelativeLayout statsContainer = view.findViewById(ResourceIdsPrimary.relStats);
        View actionContainer = view.findViewById(ResourceIdsPrimary.leAb);
        // The hands-free layout is used without these two views, so continueView and
        // continueLayout stay null and are null-checked later.
        if (!handsFree) {
            continueView = view.findViewById(ResourceIdsPrimary.tvTFront);
            continueLayout = view.findViewById(ResourceIdsPrimary.linNf);
        }
        TextViewCustom correctTextView = view.findViewById(ResourceIdsPrimary.tvCq);
        TextViewCustom wrongTextView = view.findViewById(ResourceIdsPrimary.tvWq);
        LottieAnimationView confettiView = view.findViewById(ResourceIdsPrimary.lottieNf);
        LinearLayout beesContainer = view.findViewById(ResourceIdsPrimary.linBee);
        LinearLayout flowerContainer = view.findViewById(ResourceIdsPrimary.linBtnTwo);
        ImageView flowerIcon = view.findViewById(ResourceIdsPrimary.imFl);
        // load init data
        if (getArguments() != null) {
            circleGameId = getArguments().getInt("CircleGameID");
            // Word mode is chosen only for pack type 8 with circle game 201 or 301; every other
            // combination uses phrase mode. For example pack 8 with game 401 gives
            // GAME_WORD_MODE_PHRASE.
            gameMode = packType == 8
                    && (circleGameId == 201
                    || circleGameId == 301)
                    ? WordItem.GAME_WORD_MODE : WordItem.GAME_WORD_MODE_PHRASE;
            subtopicProgress = getArguments().getFloat("currentSubtopicProgress", 0);
            ResultListSerializable tempList = (ResultListSerializable) getArguments().getSerializable("gameResultSessionList");
            if (tempList != null) {
                sessionResults = tempList.getResults();
            }
            WordListParcel wParcel = getArguments().getParcelable("ListWords");
            if (wParcel != null) {
                wordList = wParcel.getWords();
            }
            // In phrase mode the lists and the two counts are taken from the arguments as passed;
            // the counts come from separate ints rather than from the list sizes.
            if (gameMode == WordItem.GAME_WORD_MODE_PHRASE) {
                WordListSerializable wList = (WordListSerializable) getArguments().getSerializable("listCorrectWords");
                if (wList != null) {
                    correctWords = wList.getWords();
                }
                wList = (WordListSerializable) getArguments().getSerializable("listWrongWords");
                if (wList != null) {
                    wrongWords = wList.getWords();
                }
                correctAnswers = getArguments().getInt("correctAnswers");
                wrongAnswers = getArguments().getInt("wrongAnswers");
            } else {
                // Otherwise the lists are split from wordList by each entry's wrong flag, so this
                // path needs the ListWords argument to be present.
                loadAnswerLists();
                correctAnswers = correctWords.size();
                wrongAnswers = wrongWords.size();

                int wrongAnswersFiltered = wordList.size();
            }
            // After recreation the saved flower count wins over the argument; bees are always
            // taken from the arguments.
            flowers = (savedInstanceState == null) ? getArguments().getInt("localFlowers") : savedInstanceState.getInt("flowers");
            bees = getArguments().getInt("localBees");
        }

        // Only on first creation, so rotating the screen does not credit the rewards or fire the
        // notification check a second time.
        if (savedInstanceState == null) {
            // save the earned rewards
            if (flowers > 0 || bees > 0) {
                ProgressCalculator progressCalculator = new ProgressCalculator();
                progressCalculator.addRewards(getContext(), lessonType, flowers, bees);
                if (getContext() instanceof AuthOnboardingActivity) {
                    ((AuthOnboardingActivity) getContext()).logEarnCurrency(flowers);
                }
            }
            // The notification check for pack type 8 gets the number of wrong items.
            if (packType == 8) {
                InAppNotifications repository = new InAppNotifications();
                repository.checkNotification20(getContext(), lessonType, topicId, wrongWords.size());
            }
            // With layoutModel other than 1 and choiceState 2, one list is preselected: 3 correct
            // and 5 wrong selects the wrong list (2); a tie such as 4 and 4 selects the correct
            // list (1).
            if (getResources().getInteger(IntegerRes.layoutModel) != 1) {
                if (choiceState == 2) {
                    selectedButton = (correctAnswers < wrongAnswers) ? 2 : 1;
                    selectionMade = 1;
                }
            }
        } else {
            // A restored 1 or 2 reopens that list; a restored 0 falls back to the same
            // preselection rule as first creation.
            selectedButton = savedInstanceState.getInt("selectedBtn");
            if (selectedButton == 1 || selectedButton == 2) {
                selectionMade = 1;
            } else {
                if (getResources().getInteger(IntegerRes.layoutModel) != 1) {
                    if (choiceState == 2) {
                        selectedButton = (correctAnswers < wrongAnswers) ? 2 : 1;
                        selectionMade = 1;
                    }
                }
            }
            continueClicked = savedInstanceState.getBoolean("continueClicked", false);
        }
        // computeProgress gives a fraction from 0 to 1 that drives both the star bar and
        // setupResultViews.
        float progress = computeProgress();
        starProgress.setProgress(userMode, progress, true);
        correctTextView.setText(String.valueOf(correctAnswers));
        wrongTextView.setText(String.valueOf(wrongAnswers));
        // The bee row is hidden when nothing was earned; otherwise it shows the count with a plus
        // sign, such as +3.
        if (bees <= 0) {
            beesContainer.setVisibility(View.GONE);
        } else {
            TextView beesCount = view.findViewById(ResourceIdsPrimary.tvCo);
            beesCount.setText("+" + bees);
        }
        // display flower
        if (gameMode == WordItem.GAME_WORD_MODE_PHRASE) {
            showFlowerCount(view);
        } else {
            flowerContainer.setVisibility(View.GONE);
            flowerIcon.setVisibility(View.GONE);
        }
        // group buttons
        setupLabels(view);
        bindButtons(view);

        // On first creation the panels start invisible so setupResultViews can reveal them, with
        // animation when showAnimation is set; after recreation they are set up with animation off
        // and the stars are shown at once.
        if (savedInstanceState == null) {
            starProgress.setVisibility(View.INVISIBLE);
            statsContainer.setVisibility(View.INVISIBLE);

            if (continueLayout != null)
                continueLayout.setVisibility(View.INVISIBLE);
            actionContainer.setVisibility(View.INVISIBLE);

            ((AbstractActivity) getContext()).setupResultViews(confettiView, progress, showAnimation,
                    starProgress, statsContainer, continueLayout, actionContainer);

            if (!showAnimation)
                starProgress.animateStars(false);
        } else {
            ((AbstractActivity) getContext()).setupResultViews(confettiView, progress, false,
                    starProgress, statsContainer, continueLayout, actionContainer);
            starProgress.animateStars(false);
        }

        // The continue view is hidden when no flowers or bees were earned; the tap handler below
        // shows it again only if rewards exist.
        if (flowers <= 0 && bees <= 0 && continueView != null)
            continueView.setVisibility(View.GONE);

        // A tap on the root skips the intro animation. It acts only while the intro view limpd is
        // still in the hierarchy; removing its parent makes later taps find null and do nothing.
        rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LottieAnimationView introAnimation = view.findViewById(ResourceIdsPrimary.limpd);
                if (introAnimation != null) {
                    // Each skip is counted in preferences.
                    AppPreferences.incrementSkipEndGameAnimation(getContext());
                    confettiView.setVisibility(View.VISIBLE);
                    // The confetti continues from the frame the intro had reached instead of
                    // restarting.
                    confettiView.setProgress(introAnimation.getProgress());
                    confettiView.playAnimation();
                    rootContainer.removeView((View) introAnimation.getParent());
                    starProgress.animateStars(true);
                    if (flowers > 0 || bees > 0) {
                        if (continueView != null)
                            continueView.setVisibility(View.VISIBLE);
                    }
                    if (continueLayout != null)
                        continueLayout.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.VISIBLE);

                    // Sets the panels visible, then fades them in over 350 ms with no delay.
                    statsContainer.setVisibility(View.VISIBLE);
                    new FadeAnimator().fadeIn(statsContainer, 350L, 0L);

                    if(continueLayout!=null)
                        new FadeAnimator().fadeIn(continueLayout, 350L, 0L);

                    new FadeAnimator().fadeIn(actionContainer, 350L, 0L);

                    // The mask view vieNf is removed together with the intro, if the layout has
                    // one.
                    RelativeLayout vieMaskNf = rootContainer.findViewById(ResourceIdsPrimary.vieNf);
                    if (vieMaskNf != null) {
                        rootContainer.removeView(vieMaskNf);
                    }
                }
            }
        });

        // The achievement lookup runs off the main thread; its result is stored, then loadState
        // and the navigation are updated on the main looper.
        Thread achievementThread = new Thread() {
            @Override
            public void run() {
                AchievementManager achievementManager = new AchievementManager();
                achievementData = achievementManager.findCurrentAchievement(getContext(), lessonType);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadState = 2;

                        // The fragment may have been detached before the posted runnable runs, so
                        // the activity call is guarded.
                        if (getContext() != null) {
                            ((AbstractActivity) getContext()).onGameReady();
                        }
                        // If continue was already pressed while loadState was 1, the flow runs
                        // again now that achievementData is known.
                        if (continueClicked) {
                            continueGameFlow();
                        }
                    }
                });
            }
        };
        achievementThread.start();
        // stop tracing
        myTrace.stop();
    }


    /**
     * Sets the icons and dimming of the correct (left) and wrong (right) counter buttons, and
     * wires their taps to open, collapse or switch the word list through ResultAnimation.
     */
    private void bindButtons(View view) {
        ConstraintLayout root = view.findViewById(ResourceIdsPrimary.buttonsContainer);
        RelativeLayout layoutLeft = view.findViewById(ResourceIdsPrimary.reWr);
        RelativeLayout layoutRight = view.findViewById(ResourceIdsPrimary.reWro);
        RelativeLayout hintContainer = view.findViewById(ResourceIdsPrimary.reln);
        ImageView ivIconLeft = view.findViewById(ResourceIdsPrimary.imWr);
        ImageView ivIconRight = view.findViewById(ResourceIdsPrimary.imWro);
        // The icons differ between phrase mode and word mode.
        ivIconLeft.setImageResource(gameMode == WordItem.GAME_WORD_MODE_PHRASE ? DrawableIds.correctIconPhrase : DrawableIds.correctIconWord);
        ivIconRight.setImageResource(gameMode == WordItem.GAME_WORD_MODE_PHRASE ? DrawableIds.wrongIconPhrase : DrawableIds.wrongIconWord);
        int layoutModelValue = getResources().getInteger(IntegerRes.layoutModel);
        boolean layoutModel = (layoutModelValue == 1);
        // With choiceState 1 or layoutModel set, the hint container's height is zeroed and
        // measuredSize later uses the container's height; otherwise width is used on both sides.
        if (choiceState == 1 || layoutModel) {
            hintContainer.getLayoutParams().height = 0;
        } else {
            hintContainer.getLayoutParams().width = 0;
        }
        // A side with nothing to show is dimmed to half alpha. When both counts are 0, only the
        // left side is dimmed, because the else branch is skipped.
        if (correctAnswers <= 0)
            layoutLeft.setAlpha(0.5f);
        else if (wrongAnswers <= 0)
            layoutRight.setAlpha(0.5f);

        // The container size is known only after layout, so it is read here. The listener removes
        // itself on its first pass, so the restore runs once per view.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getContext() != null && isAdded() && view.getViewTreeObserver() != null) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    measuredSize = (choiceState == 1 || layoutModel) ? root.getMeasuredHeight() : root.getMeasuredWidth();
                    // reopen the list that was selected before
                    if (selectedButton == 1 || selectedButton == 2) {
                        if (selectedButton == 1) {
                            showWordList(true);
                            selectionMade = 1;
                            ResultAnimation animation = new ResultAnimation(getContext(), view, layoutLeft,
                                    layoutRight, hintContainer, measuredSize, selectionMade, correctAnswers);
                            animation.setDuration(50);
                            layoutLeft.startAnimation(animation);
                        } else {
                            showWordList(false);
                            selectionMade = 1;
                            ResultAnimation animation = new ResultAnimation(getContext(), view, layoutRight,
                                    layoutLeft, hintContainer, measuredSize, selectionMade, wrongAnswers);
                            animation.setDuration(50);
                            layoutRight.startAnimation(animation);
                        }
                    }
                }
            }
        });

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // sendAnswer(1) is sent on every tap, before the context check and even when the
                // tap changes nothing.
                sendAnswer(1);
                if (getContext() == null) return;

                // In toggle mode the left button cycles its list. From 0/0 a tap gives
                // selectionMade 1 and selectedButton 1 (open); the next tap gives 2/0 (collapse);
                // the next gives 1/1 again. If the wrong list was open, the tap gives 3/1
                // (switch).
                if (choiceState == 1 || layoutModel) {
                    // With no correct answers the tap is still taken when the left list is open,
                    // so it can be collapsed.
                    if (correctAnswers > 0 || (selectedButton == 1 &&
                            (selectionMade == 1 || selectionMade == 3))) {
                        showWordList(true);
                        if (selectedButton == 1 || selectedButton == 0) {
                            if (selectionMade == 0) {
                                selectionMade = 1;
                                selectedButton = 1;
                            } else if (selectionMade == 1 &&
                                    (choiceState == 1 || layoutModel)) {
                                selectionMade = 2;// hide left
                                selectedButton = 0;
                            } else if (selectionMade == 2) {
                                selectionMade = 1;
                                selectedButton = 1;
                            } else if (selectionMade == 3 && (choiceState == 1 ||
                                    layoutModel)) {
                                selectionMade = 2;
                                selectedButton = 0;
                            }
                        } else {
                            selectionMade = 3;
                            selectedButton = 1;
                        }
                        // The animation runs on the tapped view for 360 ms with ease-in-out.
                        ResultAnimation animation = new ResultAnimation(getContext(), view, layoutLeft,
                                layoutRight, hintContainer, measuredSize, selectionMade, wrongAnswers);
                        animation.setDuration(360);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        v.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {
                            }

                            // Puts the half alpha back after the animation when there are no
                            // correct items.
                            public void onAnimationEnd(Animation anim) {
                                if (correctAnswers == 0) {
                                    layoutLeft.setAlpha(0.5f);
                                }
                            }

                            public void onAnimationRepeat(Animation anim) {
                            }
                        });
                    }
                } else {
                    // switch from the wrong list to the correct list
                    if (selectedButton == 2 && correctAnswers > 0) {
                        selectionMade = 3;
                        selectedButton = 1;
                        showWordList(true);
                        ResultAnimation animation = new ResultAnimation(getContext(), view, layoutLeft,
                                layoutRight, hintContainer, measuredSize, selectionMade, wrongAnswers);
                        animation.setDuration(360);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        v.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {
                            }

                            public void onAnimationEnd(Animation anim) {
                                if (correctAnswers == 0) {
                                    layoutLeft.setAlpha(0.5f);
                                }
                            }

                            public void onAnimationRepeat(Animation anim) {
                            }
                        });
                    }
                }
            }
        });

        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendAnswer(1);
                if (getContext() == null) return;

                // Mirror of the left button for the wrong list: from 0/0 a tap gives 1/2, the next
                // 2/0, the next 1/2; an open correct list gives 3/2.
                if (choiceState == 1 || layoutModel) {
                    // With no wrong answers the tap still collapses the right list when it is
                    // open.
                    if (wrongAnswers > 0 || (selectedButton == 2 &&
                            (selectionMade == 1 || selectionMade == 3))) {
                        showWordList(false);
                        if (selectedButton == 2 || selectedButton == 0) {
                            if (selectionMade == 0) {
                                selectionMade = 1;
                                selectedButton = 2;
                            } else if (selectionMade == 1) {
                                selectionMade = 2;
                                selectedButton = 0;
                            } else if (selectionMade == 2) {
                                selectionMade = 1;
                                selectedButton = 2;
                            } else if (selectionMade == 3) {
                                selectionMade = 2;
                                selectedButton = 0;
                            }
                        } else {
                            selectionMade = 3;
                            selectedButton = 2;
                        }
                        ResultAnimation animation = new ResultAnimation(getContext(), view, layoutRight,
                                layoutLeft, hintContainer, measuredSize, selectionMade, correctAnswers);
                        animation.setDuration(360);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        v.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {
                            }

                            public void onAnimationEnd(Animation anim) {
                                // Puts the half alpha back after the animation when there are no
                                // wrong items.
                                if (wrongAnswers == 0) {
                                    layoutRight.setAlpha(0.5f);
                                }
                            }

                            public void onAnimationRepeat(Animation anim) {
                            }
                        });
                    }
                } else {
                    // switch from the correct list to the wrong list
                    if (selectedButton == 1 && wrongAnswers > 0) {
                        selectionMade = 3;
                        selectedButton = 2;
                        showWordList(false);
                        ResultAnimation animation = new ResultAnimation(getContext(), view,
                                layoutRight, layoutLeft, hintContainer, measuredSize, selectionMade,
                                correctAnswers);
                        animation.setDuration(360);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        v.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {
                            }

                            public void onAnimationEnd(Animation anim) {
                                if (wrongAnswers == 0) {
                                    layoutRight.setAlpha(0.5f);
                                }
                            }

                            public void onAnimationRepeat(Animation anim) {
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fills the recycler with a copy of the chosen list, so removing a row from the adapter does
     * not touch correctWords or wrongWords directly.
     */
    private void showWordList(boolean correct) {
        ArrayList<WordItem> words = new ArrayList<>();
        View view = rootView;
        if (view == null) return;

        TextView listTitle = view.findViewById(ResourceIdsPrimary.tvListTitle);
        if (correct) {
            words.addAll(correctWords);
            // Phrase mode uses the known/unknown titles; otherwise lessonType 2 picks the word
            // titles and any other value the phrase titles.
            listTitle.setText(getResources().getString(gameMode == WordItem.GAME_WORD_MODE_PHRASE ? StringIds.knownTitle
                    : lessonType == 2 ? StringIds.correctWordsTitle : StringIds.correctPhrasesTitle));
        } else {
            words.addAll(wrongWords);
            listTitle.setText(getResources().getString(gameMode == WordItem.GAME_WORD_MODE_PHRASE ? StringIds.unknownTitle
                    : lessonType == 2 ? StringIds.wrongWordsTitle : StringIds.wrongPhrasesTitle));
        }
        RecyclerView recyclerView = view.findViewById(ResourceIdsPrimary.recWords);
        // An empty list hides the recycler and returns before any adapter is set, so the previous
        // adapter stays attached but invisible.
        if (words.isEmpty()) {
            recyclerView.setVisibility(View.INVISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The item animator gets 1 for the correct list and 2 for the wrong list.
        recyclerView.setItemAnimator(new ResultItemAnimator(correct ? 1 : 2));
        WordAdapter adapter = new WordAdapter(getContext(), words, lessonType, gameMode, correct,
                displaySettings.getDisplayMode());
        recyclerView.setAdapter(adapter);
        adapter.setOnWordClickListener(new WordAdapter.OnWordClickListener() {
            @Override
            public void onWordClick(WordAdapter.WordViewHolder holder, WordItem item, int position) {
                if (getContext() == null) return;

                // In phrase mode a tap only plays the item's sound and highlights it; items are
                // not moved.
                if (gameMode == WordItem.GAME_WORD_MODE_PHRASE) {
                    // highlight the item while its sound is playing
                    ImageView icon = holder.getIconView();
                    TextViewCustom text = holder.getTextView();
                    AppUtils.fadeView(icon, 1.0F, 0.7F, false);
                    int colorDefault = ContextCompat.getColor(getContext(), ColorIds.textDefault);
                    int colorHighlight = ContextCompat.getColor(getContext(), ColorIds.textHighlight);
                    AppUtils.animateTextColor(text, colorDefault, colorHighlight);
                    // The length reported by the played sound is used as the delay before the
                    // highlight is undone, so icon and text return to normal when playback ends.
                    long soundDuration = ((wpActivity) activityRef.get())
                            .playSound(lessonType, words.get(position).getWordId(), false, 0L).getDuration();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.fadeView(icon, 0.7F, 1.0F, false);
                            AppUtils.animateTextColor(text, colorHighlight, colorDefault);
                        }
                    }, soundDuration);
                    return;
                }

                // In word mode a tap moves the word to the other list. It is removed from the
                // shown copy and its state is saved. Its wrong flag becomes the value of correct,
                // so a tap in the correct list marks it wrong and a tap in the wrong list marks it
                // right.
                if (position >= 0 && position < words.size()) {
                    // move the word to the other list and refresh the counters
                    words.remove(item);
                    adapter.notifyItemRemoved(position);
                    AppUtils.saveWordState(getContext(), AppUtils.getOrCreateStoredValue(getContext()), lessonType,
                            item.getWordId(), correct);
                    // wordList, gameWords and lessonWords are each updated at the first entry with
                    // the same word id only, then the search stops.
                    for (int i = 0; i < wordList.size(); i++) {
                        if (wordList.get(i).getWordId() == item.getWordId()) {
                            wordList.get(i).setWrong(correct);
                            break;
                        }
                    }
                    for (int i = 0; i < gameWords.size(); i++) {
                        if (gameWords.get(i).getWordId() == item.getWordId()) {
                            gameWords.get(i).setWrong(correct);
                            break;
                        }
                    }
                    for (int i = 0; i < lessonWords.size(); i++) {
                        if (lessonWords.get(i).getWordId() == item.getWordId()) {
                            lessonWords.get(i).setWrong(correct);
                            break;
                        }
                    }
                    // The lists are rebuilt from wordList so the other list shows the moved word
                    // the next time it is opened, and both counters are refreshed from the new
                    // sizes.
                    loadAnswerLists();
                    correctAnswers = correctWords.size();
                    wrongAnswers = wrongWords.size();
                    TextView correctCount = rootView.findViewById(ResourceIdsPrimary.tvCq);
                    TextView wrongCount = rootView.findViewById(ResourceIdsPrimary.tvWq);
                    correctCount.setText(String.valueOf(correctAnswers));
                    wrongCount.setText(String.valueOf(wrongAnswers));
                }
            }
        });
    }


    /**
     * Review mode short-cuts to screen 23 and returns without setting continueClicked. Otherwise
     * it marks continue as pressed. With loadState 1 it asks the activity for the next screen;
     * once the lookup is done it opens screen 37 with the achievement, or moves to the next step
     * when there is none.
     */
    public final void continueGameFlow() {
        if (getContext() != null) {

            if (AppUtils.isReviewModeAvailable((Context) activityRef.get())) {
                ((wpActivity) activityRef.get()).navigateTo(23, 1);
                return;
            }
            // check if data loaded
            continueClicked = true;
            if (loadState == 1) {
                ((AbstractActivity) getContext()).showNextScreen();
            } else {
                if (achievementData != null) {
                    Bundle fragmentBundle = new Bundle();
                    fragmentBundle.putSerializable("achievementData", achievementData);
                    ((wpActivity) activityRef.get()).showEndScreen(37, 1, fragmentBundle);
                } else {
                    ((wpActivity) activityRef.get()).proceedToNextStep();
                }
            }
        }
    }

    /**
     * Returns the share of results whose code is 1 or 2, counting every entry. For example 10
     * results with 7 such codes gives 0.7; a null or empty list gives 0.
     */
    public final float computeProgress() {
        if (sessionResults == null || sessionResults.isEmpty()) return 0f;
        int unique = 0;
        int good = 0;
        for (WordResult wr : sessionResults) {
            boolean ok = wr.getResult() == 1 || wr.getResult() == 2;
            unique++;
            if (ok) good++;
        }
        return (unique > 0) ? (float) good / unique : 0f;
    }

    /**
     * Hides the flower row when none were earned, otherwise shows the count such as +5; the imFl
     * icon is hidden in both cases when present.
     */
    public final void showFlowerCount(View view) {
        ImageView flowerIcon = view.findViewById(ResourceIdsPrimary.imFl);
        TextView flowerCountText = view.findViewById(ResourceIdsPrimary.tvFl);
        LinearLayout linBtnTwo = view.findViewById(ResourceIdsPrimary.linBtnTwo);
        if (flowers <= 0)
            linBtnTwo.setVisibility(View.GONE);
        else
            flowerCountText.setText("+" + flowers);

        if (flowerIcon != null)
            flowerIcon.setVisibility(View.GONE);
    }

    /**
     * Clears both lists and splits wordList by each entry's wrong flag. Each item gets its text
     * from wordRepository plus a translation and a transliteration. Without a context nothing is
     * changed and the lists keep their old contents.
     */
    public final void loadAnswerLists() {
        if (getContext() != null) {
            correctWords.clear();
            wrongWords.clear();
            int learnLang = AppUtils.getOrCreateStoredValue(getContext());
            int transLang = AppUtils.getLanguageId(getContext());
            for(WordEntry wordData : wordList) {
                PhraseEntry phrase = wordRepository.loadPresentationDetail(wordData.getType(), wordData.getWordId());
                if(!wordData.isWrong()){
                    correctWords.add(new WordItem(phrase.getWordId(), phrase.getText(),
                            AppUtils.getTranslationById(getContext(), lessonType, transLang, wordData.getWordId()),
                            AppUtils.getTransliteration(getContext(), learnLang, lessonType, phrase.getWordId())));
                }else{
                    wrongWords.add(new WordItem(phrase.getWordId(), phrase.getText(),
                            AppUtils.getTranslationById(getContext(), lessonType, transLang, wordData.getWordId()),
                            AppUtils.getTransliteration(getContext(), learnLang, lessonType, phrase.getWordId())));
                }
            }
        }
    }

    /**
     * Chooses one of three button arrangements. Pack type 9 shows only a wide continue button.
     * Otherwise, when there are wrong answers and not-learned words remain, it shows a
     * practice-again text button beside a square continue icon; in every other case a square home
     * icon sits beside a continue text button.
     */
    public final void setupLabels(View view) {
        if (getContext() == null || view == null) return;

        final TextViewCustom btnbackHome = view.findViewById(ResourceIdsPrimary.btnbackHome);
        final TextViewCustom btnContinue = view.findViewById(ResourceIdsPrimary.btnContinue);

        if (btnbackHome == null || btnContinue == null) return;

        ConstraintLayout.LayoutParams layoutParamsContinue = (ConstraintLayout.LayoutParams)
                btnContinue.getLayoutParams();

        if (packType == 9) {

            btnbackHome.setVisibility(View.GONE);
            // only the continue button is shown
            layoutParamsContinue.width = 0;
            layoutParamsContinue.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            // 0 is ConstraintLayout's parent id, so the continue button's start is tied to the
            // parent's start and, with width 0, it fills the row left by the hidden home button.
            layoutParamsContinue.startToStart = 0;
            layoutParamsContinue.dimensionRatio = null;
            btnContinue.setLayoutParams(layoutParamsContinue);

            btnContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.buttonBackground));
            btnContinue.setText(getResources().getString(StringIds.continueText));

        } else {

            // filterNotLearned decides whether practicing again is offered; only its emptiness is
            // used here.
            ArrayList<WordEntry> filteredWordList = new LearningProgressTask(getContext(),
                    AppUtils.getOrCreateStoredValue(getContext())).filterNotLearned(lessonType,
                    circleGameId, wordList);

            int listSize = wordList.size();
            int notLearnedCount = filteredWordList.size();

            btnbackHome.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams layoutParamsHome = (ConstraintLayout.LayoutParams)
                    btnbackHome.getLayoutParams();

            if (wrongAnswers > 0 && !filteredWordList.isEmpty()) {

                layoutParamsHome.width = 0;
                layoutParamsHome.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                layoutParamsHome.endToStart = btnContinue.getId();
                layoutParamsHome.dimensionRatio = null;
                btnbackHome.setLayoutParams(layoutParamsHome);

                btnbackHome.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.buttonBackground));

                btnbackHome.setText(getResources().getString(StringIds.practiceAgainText));

                layoutParamsContinue.width = 0;
                layoutParamsContinue.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                // Width 0 with a 1:1 ratio makes the button a square sized from its height.
                layoutParamsContinue.dimensionRatio = "1:1";

                btnContinue.setLayoutParams(layoutParamsContinue);
                btnContinue.setText("");
                btnContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.continueIconBackground));

            } else {

                layoutParamsHome.width = 0;
                layoutParamsHome.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                layoutParamsHome.dimensionRatio = "1:1";
                btnbackHome.setLayoutParams(layoutParamsHome);

                btnbackHome.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.homeIconBackground));
                btnbackHome.setText("");

                layoutParamsContinue.width = 0;
                layoutParamsContinue.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                layoutParamsContinue.dimensionRatio = null;

                btnContinue.setLayoutParams(layoutParamsContinue);

                btnContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.buttonBackground));
                btnContinue.setText(getResources().getString(StringIds.continueText));
            }

            // The home/practice button replays the same circle game and, when the activity is
            // AuthOnboardingActivity and a first header date is present, logs the content
            // selection. This listener is attached only outside pack type 9, where the button is
            // visible.
            TouchFadeListener touchFadeListener = new TouchFadeListener(btnbackHome, true);
            touchFadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    ((wpActivity) activityRef.get()).startInAppTimer();
                    ((wpActivity) activityRef.get()).navigateTo(circleGameId, 1);
                    if (getContext() instanceof AuthOnboardingActivity) {
                        String[] headerDates = AppUtils.getFormattedDates(getContext(), lessonType, unitId, topicId);
                        if (headerDates[0] != null && !headerDates[0].isEmpty()) {
                            ((AuthOnboardingActivity) getContext()).logSelectContent(lessonType, headerDates[0], headerDates[1],
                                    AppUtils.getGameCaption(getContext(), lessonType, circleGameId));
                        }
                    }
                    return false;
                }
            });
        }

        // Continue counts an ad opportunity, runs continueGameFlow and then sends sendAnswer(-1),
        // in that order.
        TouchFadeListener continueTouchListener = new TouchFadeListener(btnContinue, true);
        continueTouchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                AppPreferences.incrementShowAdCount(getContext());
                continueGameFlow();
                sendAnswer(-1);
                return false;
            }
        });
    }



}
