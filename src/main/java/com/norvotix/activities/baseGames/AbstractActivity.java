package com.norvotix.activities.baseGames;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.dutch.R;
import com.norvotix.widgets.StarProgressView;

import java.util.ArrayList;

import app.animation.FadeAnimator;
import app.media.AchievementManager.AchievementLevel;
import app.stars.StarItem;
import app.storage.UserDataDatabase;
import dialogs.DelayedDialog;

/**
 * Base of the game activities (words and phrases, alphabet, rules). It holds the fragment container
 * with its header progress bar, the loading dialog, the end-of-game result animation and the ways
 * out of a game. Extras: "reviewAppID" (course type), "gameTypeFlag" (user mode), "TopicID",
 * "SubtopicID".
 */
public abstract class AbstractActivity extends AuthOnboardingActivity {

    public int courseType;
    public int userMode;
    public int languageId;
    public int categoryId;
    public int topicId;

    /**
     * One answered word of an alphabet game: state 1 right, 2 shown, else wrong (errorCount).
     */
    public static class WordState implements java.io.Serializable {
        public final int courseId;
        public final int parentMediaId;
        public final int mediaId;
        public final int gameType;
        public final int wordId;
        public int errorCount;

        public WordState(int courseId, int parentMediaId, int mediaId, int gameType, int wordId, int errorCount) {
            this.courseId = courseId;
            this.parentMediaId = parentMediaId;
            this.mediaId = mediaId;
            this.gameType = gameType;
            this.wordId = wordId;
            this.errorCount = errorCount;
        }

        public int getCourseId() { return courseId; }

        public int getParentMediaId() { return parentMediaId; }

        public int getMediaId() { return mediaId; }

        public int getGameType() { return gameType; }

        public int getWordId() { return wordId; }

        public int getErrorCount() { return errorCount; }

        public boolean isCorrect() { return errorCount <= 0; }
    }

    /**
     * The game session of the alphabet games: the words answered, when the game started.
     */
    public final ArrayList<WordState> wordStates = new ArrayList<>();
    public long gameStart = System.currentTimeMillis();

    public ProgressBar headerProgress;
    public View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        headerView = findViewById(R.id.gameHeader);
        headerProgress = findViewById(R.id.gameProgress);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        courseType = extras.getInt("reviewAppID", 2);
        userMode = extras.getInt("gameTypeFlag", 0);
        topicId = extras.getInt("TopicID", -1);
        categoryId = extras.getInt("SubtopicID", -1);
        languageId = com.norvotix.utils.AppUtils.getOrCreateStoredValue(this);
    }

    public final int getContainerId() {
        return R.id.fragmentContainer;
    }

    /**
     * Puts the fragment in the container in place of the current screen.
     */
    public void showFragment(Fragment fragment, String tag) {
        if (isFinishing()) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Percent 0..100 of the course shown in the header bar.
     */
    public void updateProgress(float percent) {
        if (headerProgress != null) {
            headerProgress.setProgress(Math.round(percent));
        }
    }

    public void showProgress() {
        if (loadingHelper == null) {
            loadingHelper = new DelayedDialog();
        }
        loadingHelper.show(this);
    }

    /**
     * Results screen of a words or phrases game: the confetti plays, then the stars, the stats and
     * the buttons fade in. Without the animation they are shown at once.
     */
    public void setupResultViews(LottieAnimationView confetti, float progress, boolean animate,
                                 final StarProgressView stars, final View stats, final View continueView,
                                 final View actions) {
        revealResults(confetti, animate, stars, stats, continueView, actions);
    }

    /**
     * Results screen of a rules game; the same reveal as setupResultViews.
     */
    public void showEndGameAnimation(LottieAnimationView lottie, float progress, boolean animate,
                                     StarProgressView stars, View leftPanel, View rightPanel, View footer) {
        revealResults(lottie, animate, stars, leftPanel, rightPanel, footer);
    }

    private void revealResults(LottieAnimationView lottie, boolean animate, final StarProgressView stars,
                               final View... views) {
        if (animate && lottie != null) {
            lottie.setVisibility(View.VISIBLE);
            lottie.playAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    if (stars != null) {
                        stars.setVisibility(View.VISIBLE);
                        stars.animateStars(true);
                    }
                    for (View v : views) new FadeAnimator().fadeIn(v, 350L, 0L);
                }
            }, 600L);
        } else {
            if (stars != null) stars.setVisibility(View.VISIBLE);
            for (View v : views) {
                if (v != null) v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The continue button was pressed before the end-of-game data was loaded: wait with the
     * loading dialog until onGameReady/onEndGameDataLoaded.
     */
    public void showNextScreen() {
        showProgress();
    }

    public void onContinueWhileLoading() {
        showProgress();
    }

    public void onGameReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

    public void onEndGameDataLoaded() {
        onGameReady();
    }

    /**
     * Records an answer of an alphabet game: state 1 right the first time, 2 shown after trying.
     * It is kept for the end screen and stored in alphabetWordsState, one row per word, topic, rule
     * and game, which a later answer updates.
     */
    public void recordWordState(int courseId, int parentMediaId, int mediaId, int gameType, int wordId, int state) {
        wordStates.add(new WordState(courseId, parentMediaId, mediaId, gameType, wordId, state == 1 ? 0 : 1));
        ContentValues values = new ContentValues();
        values.put("WordID", wordId);
        values.put("TopicID", parentMediaId);
        values.put("FormulaID", mediaId);
        values.put("GameID", gameType);
        values.put("LastType", state);
        values.put("Wrong", state == 1 ? 0 : 1);
        UserDataDatabase db = UserDataDatabase.getInstance(this);
        if (db.update("alphabetWordsState", values, "WordID = ? and TopicID = ? and FormulaID = ? and GameID = ?",
                new String[]{String.valueOf(wordId), String.valueOf(parentMediaId), String.valueOf(mediaId), String.valueOf(gameType)}) == 0) {
            db.insert("alphabetWordsState", null, values);
        }
    }

    /**
     * Stars per word: 3 for a right answer, 1 for a shown one.
     */
    public ArrayList<StarItem> getStarItems() {
        ArrayList<StarItem> stars = new ArrayList<>();
        for (WordState state : wordStates) {
            stars.add(new StarItem(state.getWordId(), state.isCorrect() ? 3 : 1));
        }
        return stars;
    }

    /**
     * Stars of the session out of 3.
     */
    public int getTotalStars() {
        if (wordStates.isEmpty()) return 0;
        int sum = 0;
        for (StarItem item : getStarItems()) sum += item.getStars();
        return Math.round((float) sum / wordStates.size());
    }

    /**
     * Flowers earned: one per word answered right.
     */
    public int getEarnedCurrency() {
        int earned = 0;
        for (WordState state : wordStates) {
            if (state.isCorrect()) earned++;
        }
        return earned;
    }

    /**
     * Bonus: 5 when every word was answered right.
     */
    public int getEarnedBonus() {
        return !wordStates.isEmpty() && getEarnedCurrency() == wordStates.size() ? 5 : 0;
    }

    public long getGameDuration() {
        return System.currentTimeMillis() - gameStart;
    }

    public void resetGameDuration() {
        gameStart = System.currentTimeMillis();
    }

    /**
     * A screen of an alphabet game reports: 106 its word is done.
     */
    public void onScreenMessage(int message) {
    }

    /**
     * "Play and learn" on the end screen: the game starts again.
     */
    public void startPlayAndLearn() {
        wordStates.clear();
        resetGameDuration();
        closeGame();
    }

    public void finishWithAchievement(AchievementLevel achievement) {
        closeGame();
    }

    public void finishGame(int screen, long delay) {
        closeGame();
    }

    /**
     * Leaves the game and returns to the screen that started it.
     */
    public void closeGame() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void closeEndGame() {
        closeGame();
    }

    public void closeActivity() {
        closeGame();
    }

    public void exitActivity() {
        closeGame();
    }

    public void exitScreen() {
        closeGame();
    }

    /**
     * Leaves after the hands-free loop has played all its rounds.
     */
    public void exitHandsFree() {
        closeGame();
    }

    /**
     * Closes the screen on top: a screen added over the game is removed, otherwise the game ends.
     */
    public void closeScreen() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            closeGame();
        }
    }

    /**
     * The new-user offer is shown on the main screen, so the game closes for it.
     */
    public void handleNewUserOffer() {
        closeGame();
    }
}
