/*
 * Asks whether the article shown before the current word is right. On first creation a random
 * boolean decides whether the question uses the word's own article or another one from
 * WordChoiceBuilder; on recreation the same article, boolean and score come back from the Bundle.
 * bindViews shows the word's image and the question text, then wires the True and False containers
 * through bindChoice and the hint button. A correct tap or the hint clears busy and calls
 * saveProgressOptimized, which logs answerStage and schedules the next step; a wrong tap sets
 * answerStage to 0 and leaves the round open.
 */
package app.games.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.PlacementTest;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.quiz.WordChoiceBuilder;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import app.challenge.ChallengeManager;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import compat.ColorUtils;

import java.util.ArrayList;
import java.util.Random;

import com.google.firebase.perf.FirebasePerformance;

import app.model.WordEntry2;
import app.model.WrongWordsHolder;

public class TrueOrFalseArticleFragment extends BaseGameFragment {

    /**
     * Saved and restored with the instance state together with the question.
     */
    public ArrayList<WordEntry2> wordList;
    /**
     * True when the question shows the word's own article; the first container, labelled with
     * trueLabel, is then the correct choice, otherwise the second is.
     */
    public boolean isTrueAnswer;
    /**
     * Question text; bindViews replaces each "#" in it with the word text.
     */
    public String article;
    /**
     * Score passed to logAnswer and estimateDelay: 1 for a clean answer, 0 after a wrong tap, and
     * 2 when the hint is used before any mistake.
     */
    public int answerStage = 1;

    public Context context;

    /**
     * Attaches a tap handler to one container. A correct tap shows the correct background, clears
     * busy so later taps do nothing, passes 1 to updateProgress and saves; a wrong tap marks the
     * container and drops answerStage to 0 but keeps busy, so the other container can still be
     * chosen.
     */
    private void bindChoice(final LinearLayout choiceLayout, TextViewCustom caption, final boolean correct) {
        TouchFadeListener touch = new TouchFadeListener(choiceLayout, true);
        touch.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View touchView) {
                if (busy) {
                    if (correct) {
                        ((wpActivity) activityRef.get()).showAnswerResult(1);

                        setAnswerBackground( choiceLayout,  DrawableIds.answerCorrect);
                        busy = false;
                        updateProgress(1);
                        saveProgressOptimized();
                    } else {
                        ((wpActivity) activityRef.get()).showAnswerResult(0);
                        answerStage = 0;
                        setAnswerBackground(choiceLayout,DrawableIds.answerWrong);
                    }
                }
                return false;
            }
        });
    }

    private void bindViews(final View view) {
        ImageViewer imageViewer = view.findViewById(ResourceIds.wordImage);
        TextView questionTextView = view.findViewById(ResourceIds.wordText);
        final TextViewCustom firstChoiceText = view.findViewById(ResourceIds.firstChoiceText);
        final TextViewCustom secondChoiceText = view.findViewById(ResourceIds.secondChoiceText);
        ImageView nextButton = view.findViewById(ResourceIds.hintButton);
        nextButton.setBackground(ColorUtils.getDrawable(context,getBackgroundId(0)));

        // Word type 1 passes 500 as the last loadImage argument, other types pass 0.
        imageViewer.loadImage(gameMode != 10, level, lessonId, currentWord.getImageId(), currentWord.getType() == 1 ? 500L : 0L);
        questionTextView.setText(article.replace("#", currentWord.getText()));

        final LinearLayout firstChoiceAnswerContainer = view.findViewById(ResourceIds.firstChoiceContainer);
        final LinearLayout secondChoiceAnswerContainer = view.findViewById(ResourceIds.secondChoiceContainer);

        int answerBg = DrawableIds.answerDefault;
        int wrongBg = DrawableIds.answerWrong;
        firstChoiceText.setText(getResources().getString(StringIds.trueLabel));
        secondChoiceText.setText(getResources().getString(StringIds.falseLabel));
        // After a restore with answerStage 0, the incorrect container gets the wrong background
        // back, since a wrong tap can only land there; otherwise both start with the default
        // background.
        firstChoiceAnswerContainer.setBackground(ColorUtils.getDrawable(context,answerStage == 0 && !isTrueAnswer ?  wrongBg : answerBg));
        secondChoiceAnswerContainer.setBackground(ColorUtils.getDrawable(context,answerStage == 0 && isTrueAnswer ?  wrongBg : answerBg));

        // Exactly one container is bound as correct: the first when isTrueAnswer holds, the second
        // when it does not.
        bindChoice(firstChoiceAnswerContainer, firstChoiceText, isTrueAnswer);
        bindChoice(secondChoiceAnswerContainer, secondChoiceText, !isTrueAnswer);
        // The id passed to canSelect for the hint is 208 on level 2 and 302 on other levels.
        int clickId = level == 2 ? 208 : 302;
        if (gameMode == 11 || gameMode == 14) {
            nextButton.setVisibility(View.GONE);
        } else {
            TouchFadeListener nextTouch = new TouchFadeListener(nextButton, true);
            nextTouch.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View touchView) {
                    if (busy && canSelect(clickId)) {
                        LinearLayout selectedAnswerContainer = isTrueAnswer ? firstChoiceAnswerContainer : secondChoiceAnswerContainer;
                        setAnswerBackground( selectedAnswerContainer,DrawableIds.answerCorrect);
                        busy = false;
                        // Using the hint before a mistake makes the score 2; after a mistake it
                        // stays 0, while updateProgress still receives 2.
                        answerStage = answerStage != 0 ? 2 : answerStage;
                        updateProgress(2);
                        ((wpActivity) activityRef.get()).showAnswerResult(1);
                        saveProgressOptimized();
                    }
                    return false;
                }
            });
        }
        // The correct container is passed to highlightView along with the question text view.
        LinearLayout answerContainer = isTrueAnswer ? firstChoiceAnswerContainer : secondChoiceAnswerContainer;
        highlightView(answerContainer, questionTextView, true);
    }

    /**
     * Passes the word text to estimateDelay along with the amount registerAnswer returns, so the
     * pause before scheduleNext depends on the gain, the word and the score.
     */
    private void saveProgressOptimized() {
        logAnswer(gameType, lessonId, currentWord.getId(), answerStage);
        long gainedAmount = ((wpActivity) activityRef.get()).registerAnswer(level, currentWord.getEntryId(), false, 500L).getAmount();

        long delay = AppUtils.estimateDelay(getContext(), gainedAmount, currentWord.getText(), answerStage);
        scheduleNext(delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentTrueOrFalseArticle, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_words_true_false_article");
        // The root view takes focus so it receives key events; releasing Back calls leaveGame and
        // consumes the key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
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
        super.onSaveInstanceState(outState);
        outState.putSerializable("listWrongWords", new WrongWordsHolder(wordList));
        outState.putInt("AnswerGame",answerStage);
        outState.putBoolean("isTrueAnswer",isTrueAnswer);
        outState.putString("article",article);
    }


    //called when the view is created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace pt = FirebasePerformance.startTrace("TrueOrFalseArticleFragment");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        if (savedInstanceState != null) {
            WrongWordsHolder holder = (WrongWordsHolder) savedInstanceState.getSerializable("listWrongWords");
            if (holder != null)
                wordList = holder.getWords();

            answerStage = savedInstanceState.getInt("AnswerGame");
            isTrueAnswer = savedInstanceState.getBoolean("isTrueAnswer");
            article = savedInstanceState.getString("article");
        } else {
            // Mode 11 loads one random PlacementTest word, mode 14 the ChallengeManager words, and
            // other modes ask WordChoiceBuilder for one option around the current word.
            if (gameMode == 11) {
                wordList = new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId).loadPresentations(PlacementTest.getInstance(context).getRandomWordIds(level, 1, -1));
            } else if (gameMode == 14) {
                wordList = new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId).loadPresentations(ChallengeManager.getInstance(context).getChallengeWords());
            } else {
                wordList = new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId)
                        .buildOptions(lessonId, topicId, subtopicId, gameMode, wordPattern, currentWord.getId(), currentWord.getGroupId(), currentWord.getCategoryId(), 1);
            }

            // the shown article is the real one when the answer is "true", otherwise a different one
            isTrueAnswer = new Random().nextBoolean();
            // In the true case "#" is appended to the word's article so bindViews can put the word
            // text after it.
            article = isTrueAnswer ?
                    currentWord.getArticle() + "#" :
                    new WordChoiceBuilder(getContext(), level, nativeLanguageId, languageId).getRandomPrefix(currentWord.getArticle());
        }

        bindViews(view);
        pt.stop();
    }
}
