package com.norvotix.activities.baseGames;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.alphabet.VowelConsonantFragment;
import app.media.AchievementManager.AchievementLevel;
import app.media.IntValue;
import app.quiz.session.BaseQuizActivity;
import app.storage.UserDataDatabase;
import endgame.EndGameAchievementsFragment;
import events.DashEvent;
import hint.HintController;
import hint.HintOptions;

/**
 * Host of the alphabet games (course 1). Started like wpActivity, with "reviewAppID" 1,
 * "gameTypeFlag", "TopicID", "SubtopicID" (or "SubtopicsID" for a review) and "tutorialAlphabet".
 */
public class AbcActivity extends BaseQuizActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dashboard's letter card is "SubtopicID" ("TopicID" is its letter group); the quiz
        // reads its letter as topicId.
        topicId = categoryId;
        if (savedInstanceState == null) {
            showLevel();
        }
    }

    public int wrongAnswers;

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The page's hint button posts IntValue 1: the hand taps the page's right answer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHint(IntValue hint) {
        Fragment page = getCurrentFragment();
        View right = hint.getValue() == 1 && page != null && page.getView() != null
                ? page.getView().findViewWithTag("alphabet_correct_btn") : null;
        if (right != null) {
            new HintController().showHint(this, new HintOptions(courseType, 4, right, null, true, null, -1, -1), 0);
        }
    }

    /**
     * The letter's quiz (topicId is the letter's media id); its vowel-or-consonant page is
     * shown when the letter has a sound type, else the game ends.
     */
    public void showLevel() {
        loadSingleMediaQuestions();
        if (currentMedia == null) {
            closeGame();
            return;
        }
        VowelConsonantFragment fragment = new VowelConsonantFragment();
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        args.putInt("mediaId", currentMedia.getMediaId());
        args.putString("soundType", currentMedia.getSoundType());
        args.putString("letter", currentMedia.getText());
        fragment.setArguments(args);
        showFragment(fragment, "abc_game");
    }

    /**
     * A letter answered right is learned: its card's progress (progressAbc, one row per letter and
     * game, Progress 1) is kept, changed for the cloud, and the Learn dashboard refreshes its topic.
     */
    @Override
    public void recordWordState(int courseId, int parentMediaId, int mediaId, int gameType, int wordId, int state) {
        super.recordWordState(courseId, parentMediaId, mediaId, gameType, wordId, state);
        if (state != 1) return;
        ContentValues values = new ContentValues();
        values.put("languageID", languageId);
        values.put("TopicID", parentMediaId);
        values.put("SubtopicID", mediaId);
        values.put("GameID", gameType);
        values.put("Progress", 1);
        values.put("DataTime", AppUtils.getCurrentTime());
        values.put("changed", 1);
        UserDataDatabase db = UserDataDatabase.getInstance(this);
        if (db.update("progressAbc", values, "languageID = ? and TopicID = ? and SubtopicID = ? and GameID = ?",
                new String[]{String.valueOf(languageId), String.valueOf(parentMediaId), String.valueOf(mediaId), String.valueOf(gameType)}) == 0) {
            db.insert("progressAbc", null, values);
        }
        EventBus.getDefault().post(new DashEvent(courseId, 102, parentMediaId));
    }

    public void setAnswerWrong(int itemId) {
        wrongAnswers++;
    }

    /**
     * A question page is done: the letter's game ends.
     */
    public void onQuestionDone(int questionType) {
        openNextLevel();
    }

    public void replayAbcLevel(int position, int direction) {
        showLevel();
    }

    public void openNextLevel() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void exitGame(int position, int direction) {
        closeGame();
    }

    public void showAbcAchievement(AchievementLevel achievement) {
        EndGameAchievementsFragment fragment = new EndGameAchievementsFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", courseType);
        args.putInt("gameType", 1);
        args.putSerializable("achievementData", achievement);
        fragment.setArguments(args);
        showFragment(fragment, "abc_achievement");
    }
}
