/*
 * Hosts the rules screens. When the launch extras hold a non-empty "TopicsID" array, it loads the
 * words of those topics and plays them one at a time in the listen-and-fill screen. On message 106
 * it moves to the next word after a 1.5 s pause, and after the last word it shows the rules end
 * screen. Without topics it shows the rules vocabulary pager instead. The word list and current
 * position survive recreation through the saved instance state.
 */
package com.norvotix.activities.baseGames;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.norvotix.dutch.R;

import java.util.ArrayList;

import app.lesson.PhonicsRepository;
import app.media.AchievementManager.AchievementLevel;
import app.model.MediaItem;
import app.rules.listenfill.ListenFillWordFragment;
import app.rules.listenfill.RulesEndGameFragment;
import endgame.EndGameAchievementsFragment;
import rules.RulesVocabularyFragment;

/**
 * Host of the alphabet rules (course 1, mode 2): the rules pager. Started with "reviewAppID" 1,
 * "gameTypeFlag", "TopicID" and "tutorialAlphabet"; a review ("TopicsID", the reviewed rule
 * topics) plays the listen-and-fill words of those topics one by one, then the rules end screen.
 */
public class RulesActivity extends AbstractActivity {

    /**
     * Chapter type last passed to setupHeader.
     */
    public int currentChapterType;
    public ArrayList<MediaItem> practiceItems = new ArrayList<>();
    /**
     * Index into practiceItems of the word on screen; it reaches practiceItems.size() once the
     * last word is done.
     */
    public int practiceIndex;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start picks a screen here; on recreation just the practice list and
        // position are restored.
        if (savedInstanceState == null) {
            // A missing extras bundle, or a null or empty topics array, falls back to the rules
            // pager.
            String[] topics = getIntent().getExtras() != null ? getIntent().getExtras().getStringArray("TopicsID") : null;
            if (topics != null && topics.length > 0) {
                showPractice(topics);
            } else {
                showRules();
            }
        } else {
            Object saved = savedInstanceState.getSerializable("practiceItems");
            // The instanceof check also rejects a null value, so restoring is skipped when nothing
            // was saved and practiceIndex stays 0.
            if (saved instanceof ArrayList) {
                practiceItems = (ArrayList<MediaItem>) saved;
                practiceIndex = savedInstanceState.getInt("practiceIndex");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("practiceItems", practiceItems);
        outState.putInt("practiceIndex", practiceIndex);
    }

    public Bundle baseArguments() {
        // A copy of the launch extras, so the keys each screen adds stay out of the intent's own
        // bundle.
        return getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
    }

    /**
     * The words of the reviewed topics for the listen-and-fill game.
     */
    public void showPractice(String[] topics) {
        PhonicsRepository repository = new PhonicsRepository();
        practiceItems = new ArrayList<>();
        for (String topic : topics) {
            try {
                // Loads course 2 words for each topic; a topic that is not a number after trimming
                // is skipped, e.g. {"3", " 5", "x"} loads topics 3 and 5.
                practiceItems.addAll(repository.loadWordsForTopic(this, 2, Integer.parseInt(topic.trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        practiceIndex = 0;
        // If no topic yields words, the rules pager is shown, so showPracticeWord never indexes an
        // empty list.
        if (practiceItems.isEmpty()) {
            showRules();
        } else {
            showPracticeWord();
        }
    }

    public void showPracticeWord() {
        MediaItem item = practiceItems.get(practiceIndex);
        ListenFillWordFragment fragment = new ListenFillWordFragment();
        Bundle args = baseArguments();
        args.putInt("gameType", 2);
        // Each word passes its own info type as TopicID, so words from different topics keep their
        // topic.
        args.putInt("TopicID", item.getInfoType());
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        args.putSerializable("mediaItems", items);
        fragment.setArguments(args);
        showFragment(fragment, "rules_listen_fill");
        // Progress counts the words before this one: with 4 words, the second (index 1) shows 25%.
        updateProgress(100f * practiceIndex / practiceItems.size());
    }

    public void showRulesEnd() {
        RulesEndGameFragment fragment = new RulesEndGameFragment();
        Bundle args = baseArguments();
        args.putInt("gameType", 2);
        // The end screen takes the topic of the last word; the list is non-empty whenever
        // onScreenMessage calls this.
        args.putInt("TopicID", practiceItems.get(practiceItems.size() - 1).getInfoType());
        fragment.setArguments(args);
        showFragment(fragment, "rules_end_game");
    }

    /**
     * 106: the listen-and-fill word is done; the next word, or the end screen after the last.
     */
    @Override
    public void onScreenMessage(int message) {
        // Other messages, and 106 outside a practice run, are ignored.
        if (message == 106 && !practiceItems.isEmpty()) {
            practiceIndex++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Drops the delayed step if the activity began finishing during the 1500 ms
                    // wait.
                    if (isFinishing()) return;
                    if (practiceIndex < practiceItems.size()) {
                        showPracticeWord();
                    } else {
                        updateProgress(100f);
                        showRulesEnd();
                    }
                }
            }, 1500);
        }
    }

    @Override
    public void finishWithAchievement(AchievementLevel achievement) {
        showRulesAchievement(achievement);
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
        // The animate flag is ignored; a ratio of 0.4 becomes a progress of 40.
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
        // Unlike the other screens, this one gets a fresh bundle rather than a copy of the launch
        // extras.
        args.putInt("AppID", courseType);
        args.putInt("gameType", 2);
        args.putSerializable("achievementData", achievement);
        fragment.setArguments(args);
        showFragment(fragment, "rules_achievement");
    }
}
