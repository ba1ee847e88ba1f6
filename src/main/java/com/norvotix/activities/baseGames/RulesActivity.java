package com.norvotix.activities.baseGames;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.norvotix.dutch.R;

import app.media.AchievementManager.AchievementLevel;
import endgame.EndGameAchievementsFragment;
import rules.RulesVocabularyFragment;

/**
 * Host of the alphabet rules (course 1, mode 2): the rules pager first. Started with
 * "reviewAppID" 1, "gameTypeFlag", "TopicID" (or "TopicsID" for a review) and "tutorialAlphabet".
 */
public class RulesActivity extends AbstractActivity {

    public int currentChapterType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showRules();
        }
    }

    public void showRules() {
        RulesVocabularyFragment fragment = new RulesVocabularyFragment();
        fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
        showFragment(fragment, "rules_vocabulary");
    }

    /**
     * ratio 0..1 of the pages seen.
     */
    public void updateProgress(boolean animate, float ratio) {
        updateProgress(ratio * 100f);
    }

    public void setCurrentChapterType(int chapterType) {
        currentChapterType = chapterType;
    }

    public void updateTitle(String title, boolean changed) {
        TextView titleView = findViewById(R.id.gameTitle);
        if (titleView != null && title != null) titleView.setText(title);
    }

    public void setupHeader(int courseType, int chapterType, String title, boolean first) {
        setCurrentChapterType(chapterType);
        updateTitle(title, first);
    }

    public void replayRulesLevel(int position, int direction) {
        showRules();
    }

    public void openNextLevel() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void exitRules(int position, int direction) {
        closeGame();
    }

    public void showRulesAchievement(AchievementLevel achievement) {
        EndGameAchievementsFragment fragment = new EndGameAchievementsFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", courseType);
        args.putInt("gameType", 2);
        args.putSerializable("achievementData", achievement);
        fragment.setArguments(args);
        showFragment(fragment, "rules_achievement");
    }
}
