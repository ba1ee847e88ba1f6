package com.norvotix.activities.baseGames;

import android.app.Activity;
import android.os.Bundle;

import app.alphabet.VowelConsonantFragment;
import app.media.AchievementManager.AchievementLevel;
import app.quiz.session.BaseQuizActivity;
import endgame.EndGameAchievementsFragment;

/**
 * Host of the alphabet games (course 1). Started like wpActivity, with "reviewAppID" 1,
 * "gameTypeFlag", "TopicID", "SubtopicID" (or "SubtopicsID" for a review) and "tutorialAlphabet".
 */
public class AbcActivity extends BaseQuizActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showLevel();
        }
    }

    public void showLevel() {
        VowelConsonantFragment fragment = new VowelConsonantFragment();
        fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
        showFragment(fragment, "abc_game");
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
