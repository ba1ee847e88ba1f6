/*
 * Runs a four-option picture quiz for the current word. onViewCreated either restores the round
 * from the saved Bundle or builds it fresh from the current word plus three distractors, shuffled,
 * and then bindOptions wires each option, the hint button and the word text. Taps, the hint button
 * and an IntValue event of 1 all lead to onImageAnswered, which frames the chosen image; a correct
 * choice ends the round through saveProgress. answerGame and markedPositions are the state shared
 * across these calls and across recreation. When option labels are hidden, animateImages plays
 * each option's animation in a loop.
 */
package app.games.screens;

import app.model.GameDataList;
import app.model.GameItem;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;

import anim.Animations;

import app.media.IntValue;
import app.media.PlacementTest;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.quiz.WordChoiceBuilder;
import app.res2.BoolIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import app.challenge.ChallengeManager;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.ThreadMode;

import com.google.firebase.perf.FirebasePerformance;

import ui.Logger;

import app.model.WordEntry2;
import app.model.WrongWordsHolder;

public class FindImageFragment extends BaseGameFragment {

    /**
     * Set from getActivity in onViewCreated and set to null in onDestroyView, so resource id
     * lookups through it depend on the view being alive.
     */
    public Context context;
    public View rootView;
    /**
     * Distractor words from WordChoiceBuilder; only the first three become options, and the list
     * is saved and restored with the instance state.
     */
    public ArrayList<WordEntry2> wrongWords;
    /**
     * The shuffled options. An index here matches the numeric suffix of the image_, text_ and
     * view_switch_ view ids, which is why bindOptions works only when there are exactly four.
     */
    public ArrayList<GameItem> gameData;
    /**
     * Indexes of options already tapped. isMarked and markPosition create the list when it is
     * null, so a Bundle without this key is handled.
     */
    public ArrayList<Integer> markedPositions;
    /**
     * Set in onDestroyView and checked by animateImages, so delayed animation steps stop calling
     * themselves once the view is gone.
     */
    public boolean destroyed;
    public final String markedKey = "markedPosition";
    /**
     * Score passed to logAnswer: 1 for a clean correct answer, 0 after any wrong choice or an
     * automatic answer, and 2 when the hint is used before a mistake.
     */
    public int answerGame = 1;
    /**
     * Taken from AppUtils.isSimilarLanguage. When true, option labels are invisible, images are
     * bound with their own image index and animated, and the revealed image after a correct answer
     * gets -1 instead of the word's image.
     */
    public boolean textHidden = false;
    /**
     * Counts options in a row that animateImages found without an animation; four ends the loop,
     * and any played animation resets it to 0.
     */
    public int animatedCount = 0;

    /**
     * Answers the round for the user when an IntValue of 1 arrives: the score drops to 0 and busy
     * is cleared first, so taps no longer count, then the option whose id equals currentWord's is
     * framed as correct. Does nothing when busy is already false.
     */
    private void highlightCorrect()
    {
        if (busy) {
            answerGame = 0;
            busy = false;
            for (int i = 0; i < gameData.size(); i++) {
                if (gameData.get(i).getId() == currentWord.getId()) {
                    // The view id is resolved by name; if no view is found the method returns
                    // without answering.
                    ImageViewer imageClicked = rootView.findViewById(getResources().getIdentifier("image_" + i, "id", context.getPackageName()));
                    if (imageClicked != null) {
                        onImageAnswered(imageClicked, i);
                    }
                    return;
                }
            }
        }
    }


    /**
     * Fills the four option slots from gameData, restores the wrong-answer frame of options
     * already answered, attaches tap and hint listeners, shows the question word and, with hidden
     * text, starts the animation loop. Called from onViewCreated after gameData is built or
     * restored.
     */
    private void bindOptions(final View view) {
        if (gameData != null && gameData.size() == 4) {
            final ImageView nextButton = view.findViewById(ResourceIds.hintButton);
            for (int i = 0; i < gameData.size(); i++) {
                final TextViewCustom textView = view.findViewById(getResources().getIdentifier("text_" + i, "id", context.getPackageName()));
                // Display mode 1 shows the title followed by the translation in parentheses,
                // tinted with the button color; other modes show only the translation.
                if(gameSettings.getDisplayMode() == 1 && currentWord.getWord() != null)
                    textView.setText(AppUtils.htmlToSpanned(gameData.get(i).getTitle()+"<font color=" + AppUtils.getButtonColor(getContext()) + ">   (" + gameData.get(i).getTranslation() + ") </font>"));
                else textView.setText(gameData.get(i).getTranslation());

                // INVISIBLE rather than GONE keeps each label's space, so the image grid keeps its
                // layout when labels are hidden.
                textView.setVisibility(textHidden ? View.INVISIBLE : View.VISIBLE);

                final ImageViewer b = view.findViewById(getResources().getIdentifier("image_" + i, "id", context.getPackageName()));

                // options already answered wrongly get their wrong-answer frame back
                if (!gameData.get(i).isActive()) {
                    // With hidden text the option's own image index is bound; otherwise -1 is
                    // passed.
                    b.bindImage(gameMode != 10, level, lessonId, textHidden ? gameData.get(i).getImageIndex() : -1, true);
                    b.setFrameState(202, 4, textHidden ? gameData.get(i).getImageIndex() : -1, true);
                } else {
                    b.bindImage(gameMode != 10, level, lessonId, textHidden ? gameData.get(i).getImageIndex() : -1, true);
                }
                if (gameData.get(i).getId() == currentWord.getId())
                    b.setTag("test_correct_choose");

                // i is not effectively final, so this copy lets the listener below capture the
                // position.
                int index = i;
                // Options marked before a restore get no tap listener, so they stay inert after
                // recreation.
                if (!isMarked(i)) {
                    TouchFadeListener touch = new TouchFadeListener(b, true);
                    touch.setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View touchView) {
                            Logger.getInstance().log("grnje", "clicked " + index);

                            // A tap counts only while busy and once per option; marking the
                            // position and removing the touch listener keep a second tap on the
                            // same image from reaching onImageAnswered again.
                            if (busy && !isMarked(index)) {
                              Logger.getInstance().log("grnje", "isClickable");
                                    onImageAnswered(b, index);
                                markPosition(index);
                                b.setOnTouchListener(null);
                            }
                            return false;
                        }
                    });
                }

                // The hint listener is set up on the correct option's pass of the loop so it can
                // capture that option's image view and index.
                if (currentWord.getId() == gameData.get(i).getId()) {
                    // Modes 11 and 14 load their words from PlacementTest and ChallengeManager in
                    // onViewCreated, and in them the hint button is hidden.
                    if (gameMode == 11 || gameMode == 14) {
                        nextButton.setVisibility(View.GONE);
                    } else {
                        TouchFadeListener nextTouch = new TouchFadeListener(nextButton, true);
                        nextTouch.setClickFilter(new TouchFadeListener.TouchFilter() {
                            @Override
                            public boolean accept(View touchView) {
                                // When canSelect(202) allows the hint, the score becomes 2 unless
                                // a mistake already set it to 0. Example: hint after one wrong tap
                                // keeps answerGame 0, so updateProgress gets 1 and logAnswer gets
                                // 0; a hint with no mistake passes 2 to both.
                                if (busy && canSelect(202)) {
                                    answerGame = answerGame != 0 ? 2 : answerGame;
                                    busy = false;
                                    onImageAnswered(b, index);
                                }
                                return false;
                            }
                        });
                    }
                }
            }

            TextViewCustom trans = view.findViewById(ResourceIds.wordText);
            trans.setText(AppUtils.getTranslationOf(currentWord));

            // On large landscape screens the images row is set to the rendered size of image_1
            // once it has been laid out; the listener removes itself so this runs only on the
            // first layout pass.
            if (getResources().getBoolean(BoolIds.largeScreen) &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                final ImageViewer image1 = view.findViewById(getResources().getIdentifier("image_" + 1, "id", context.getPackageName()));

                image1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        image1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        LinearLayout imagesRow = view.findViewById(ResourceIds.imagesRow);
                        imagesRow.getLayoutParams().height = image1.getImageSize();
                    }
                });
            }
        }

        // Modes 11 and 14 skip showCorrectAnswer, as they also hide the hint button.
        if (gameMode != 11 && gameMode != 14)
        showCorrectAnswer(view, view.findViewById(ResourceIds.wordText));


        // The loop starts at the first option and advances itself through animateImages.
        if(textHidden)
         animateImages(view, 0);
    }


    /**
     * Handles a choice. It does nothing for an option whose isActive is false, which keeps an
     * option already answered wrongly from counting again. A correct option gets frame state 3 and
     * reveals the word's image; a wrong one gets frame state 4, is unselected and sets answerGame
     * to 0.
     */
    public final void onImageAnswered(final ImageViewer image, final int index) {
        Logger.getInstance().log("grnje", "isClickable");

        if (image != null && gameData.get(index).isActive()) {
            Logger.getInstance().log("grnje", "getState");
            if (isCorrectChoice(context, currentWord.getId(), gameData.get(index).getId())) {
                image.setFrameState(202, 3, -1, true);
                // updateProgress never receives 0 from here: a score of 0 after a mistake or an
                // automatic answer is passed as 1, while saveProgress still logs the 0.
                updateProgress(answerGame == 0 ? 1 : answerGame);
                ((wpActivity) activityRef.get()).showAnswerResult(1);

                // The matching view_switch_ slot holds a second image, prepared here and, when
                // text is visible, slid in after 350 ms to reveal the word's image in place of the
                // chosen option.
                final ViewSwitcher viewSwitcher = rootView.findViewById(getResources().getIdentifier("view_switch_" + index, "id", context.getPackageName()));
                ImageViewer imageStay = (ImageViewer) viewSwitcher.getNextView();
                (imageStay).setFrameState(202, 1, !textHidden ? currentWord.getImageId() : -1, false);

                if (!textHidden)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animations.slide(viewSwitcher, Animations.Direction.LEFT_RIGHT, 350L);
                    }
                }, 350L);
            } else {
                answerGame = 0;
                if (gameData.get(index).isActive()) {
                    image.setFrameState(202, 4, textHidden ? gameData.get(index).getImageIndex() : -1, true);
                    gameData.get(index).setActive(false);
                }
                ((wpActivity) activityRef.get()).showAnswerResult(0);
            }

            if (isCorrectChoice(context, currentWord.getId(), gameData.get(index).getId())) {
                busy = false;
                saveProgress();
            }
            else{
                answerGame = 0;
            }
        }
    }

    /**
     * Passes the image view of the first option that isCorrectChoice accepts, with the word text
     * view, to highlightView; nothing happens when no option matches.
     */
    public final void showCorrectAnswer(View view, TextViewCustom textImageText) {
        for (int i = 0; i < gameData.size(); i++) {
            if (isCorrectChoice(context, currentWord.getId(), gameData.get(i).getId())) {
                highlightView(view.findViewById(getResources().getIdentifier("image_" + i, "id", context.getPackageName())), textImageText, true);
                return;
            }
        }
    }


    /**
     * Creates the list and reports false when it is null, so no position counts as marked before
     * the first markPosition.
     */
    public final boolean isMarked(int position) {
        if (markedPositions == null) {
            markedPositions = new ArrayList<>();
            return false;
        } else
            return markedPositions.contains(position);
    }
    /**
     * Appends without a duplicate check; the tap handler calls isMarked before this.
     */
    public final void markPosition(int position) {
        if (markedPositions == null)
            markedPositions = new ArrayList<>();

        markedPositions.add(position);
    }


    // plays the animation of each option in turn and starts again with the first one
    public final void animateImages(final View view, final int position) {
        currentWord.getType();
        gameData.size();
        Logger.getInstance().log("jrbekvre", currentWord.getType() +" "+ destroyed+" "+ gameData.size()   +" "+ position+" "+ animatedCount );
        if (!destroyed && (gameData != null) && (gameData.size() == 4) && (animatedCount < 4)) {

            final ImageViewer imageViewer = view.findViewById(getResources().getIdentifier("image_" + position, "id", this.packageName));
            if (imageViewer != null) {
                // The wait is three times AppUtils.sumItemSizes of the option's animation
                // drawable, so a sum of 400 gives a delay of 1200. An image without a drawable, or
                // with a sum of 0, is skipped at once and counted in animatedCount.
                int delay = imageViewer.getAnimationDrawable() != null ? AppUtils.sumItemSizes(imageViewer.getAnimationDrawable()) * 3 : 0;
                if(delay>0) {
                    imageViewer.getAnimationDrawable().start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.getInstance().log("jrbekvre", "onAnimationEnd: " + position + " " + delay);
                            // When the wait ends the static image replaces the animation and the
                            // loop moves on, wrapping from position 3 back to 0.
                            imageViewer.showStaticImage(gameMode != 10, level, lessonId, gameData.get(position).getImageIndex());
                            animatedCount = 0;
                            if (position + 1 >= gameData.size())
                                animateImages(view, 0);
                            else
                                animateImages(view, position + 1);
                        }
                    }, delay);
                }else{
                    // Four skipped options in a row make animatedCount reach 4 and end the loop.
                    animatedCount++;
                    if (position + 1 >= gameData.size())
                        animateImages(view, 0);
                    else
                        animateImages(view, position + 1);
                }
            }
        }
    }
    /**
     * Logs answerGame, registers the answer with the activity, and uses the amount it returns
     * together with the score to compute the pause before scheduleNext. Called from
     * onImageAnswered after a correct choice.
     */
    private void saveProgress() {
        int isCorrect = answerGame;

        logAnswer(gameType, lessonId, currentWord.getId(), isCorrect);

        long gainedAmount = ((wpActivity) activityRef.get()).registerAnswer(level, currentWord.getEntryId(), false, 500L).getAmount();

        long delay = AppUtils.estimateDelay(context, gainedAmount, null, isCorrect);

        scheduleNext(delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIdsPrimary.fragmentFindImage, container, false);
        // The layout is mirrored right-to-left when AppUtils.isSpecialLanguage holds for the
        // current language id.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return v;
    }

    @Override
    public void onDestroyView() {
        // destroyed stops pending animation callbacks from calling animateImages again; context
        // and rootView are set to null so the fragment keeps no reference to them once the view is
        // gone.
        destroyed = true;
        context = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check avoids a second registration. onStop unregisters, so IntValue
        // events arrive only between onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValue event) {
        // Delivered on the main thread; a value of 1 triggers highlightCorrect, and other values
        // are ignored.
        if (event != null) {
            if (event.getValue() == 1)
                highlightCorrect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_words_find_image");
        // The root view takes focus so it receives key events; releasing Back calls leaveGame and
        // consumes the key, and all other keys are left unhandled.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new android.view.View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            leaveGame();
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
        // Saves the options, distractors, score and tapped positions under the keys onViewCreated
        // reads back, so recreation keeps the same round.
        super.onSaveInstanceState(outState);
        outState.putSerializable("listWrongWords", new WrongWordsHolder(wrongWords));
        outState.putSerializable("listGameData", new GameDataList(gameData));
        outState.putInt("AnswerGame", answerGame);
        outState.putIntegerArrayList(markedKey, markedPositions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace pt = FirebasePerformance.startTrace("FindImageFragment");
        super.onViewCreated(view, savedInstanceState);

        this.context = getActivity();
        this.rootView = view;
        destroyed = false;
        // Must be set before bindOptions, which reads it for label visibility, image binding and
        // the animation loop.
        textHidden = AppUtils.isSimilarLanguage((FragmentActivity) context);

        if (savedInstanceState != null) {
            WrongWordsHolder holder = (WrongWordsHolder) savedInstanceState.getSerializable("listWrongWords");
            if (holder != null) {
                wrongWords = holder.getWords();
            }
            GameDataList gameDataHolder = (GameDataList) savedInstanceState.getSerializable("listGameData");
            if(gameDataHolder != null){
                gameData = gameDataHolder.getItems();
            }
            // getInt returns 0 when the key is absent, which would read as a wrong answer.
            answerGame = savedInstanceState.getInt("AnswerGame");
            if (savedInstanceState.containsKey(markedKey)) {
                markedPositions = savedInstanceState.getIntegerArrayList(markedKey);
                       }
        } else {
            // Mode 11 takes three random word ids from PlacementTest, mode 14 the ChallengeManager
            // words, and other modes ask WordChoiceBuilder for three distractors around the
            // current word.
            if (gameMode == 11) {
                wrongWords = new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId).loadPresentations(PlacementTest.getInstance(context).getRandomWordIds(level, 3, -1));
            } else if (gameMode == 14) {
                wrongWords = new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId).loadPresentations(ChallengeManager.getInstance(context).getChallengeWords());
            } else {
                wrongWords = new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId)
                        .buildOptions(lessonId, topicId, subtopicId, gameMode, wordPattern, currentWord.getId(), currentWord.getGroupId(), currentWord.getCategoryId(), 3);
            }

            gameData = new ArrayList<>();
            gameData.add(new GameItem(currentWord.getId(),
                    AppUtils.getTranslationOf(currentWord),
                    AppUtils.getFullName(currentWord),
                    currentWord.getWord(),
                    currentWord.getImageId(),
                    true));
            // Distractors are added only when at least three words came back; otherwise gameData
            // holds just the correct item and bindOptions, which requires four, binds no options.
            if (wrongWords != null && wrongWords.size() > 2) {
                for (int i = 0; i < 3; i++) {
                    int id = wrongWords.get(i).getId();
                    gameData.add(new GameItem(id,
                            AppUtils.getTranslation(context, level, id),
                            AppUtils.getPresentationTranslation(context, level, id),
                            wrongWords.get(i).getWord(),
                            wrongWords.get(i).getImageId(),
                            true));
                }
            }
            // After shuffling, the correct item sits at a random slot, so every other method finds
            // it by comparing ids.
            Collections.shuffle(gameData);
            markedPositions = new ArrayList<>();
        }

        bindOptions(view);
        Logger.getInstance().log("onCtreate", "onCreate-GameFragment");

        pt.stop();
    }
}
