package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import app.billing.LearningProgressTask;
import app.chooser.ChooseGamesCircleFragment;
import app.games.screens.FindImageFragment;
import app.listen.MatchFragment;
import app.listen.VocabularyFragmentBase;
import app.listen.WordsChooseFragment;
import models.WordResult;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.storage.CoursesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import app.billing.QuestionLoader;
import app.model.WordListParcel;

/**
 * The games, opened in the game host as the dashboard opens a subtopic (mode 8, the game circle),
 * each game then picked as the circle's chip picks it.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /** The course databases as the course download leaves them on the device. */
    static void installCourse(Context ctx) throws Exception {
        WordsDatabase.closeInstance();
        PhrasesDatabase.releaseInstance();
        CoursesDatabase.releaseInstance();
        UserDataDatabase.closeAll();
        new CompletedCourses(ctx).setSelected(15);
        File dir = new File(System.getProperty("firebase.storage.dir"), "app-resources.example/android/databases");
        for (String name : new String[]{"Words_15.db", "Words_16.db", "Phrases_15.db", "Phrases_16.db"}) {
            File to = ctx.getDatabasePath(name);
            to.getParentFile().mkdirs();
            Files.copy(new File(dir, name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The Intent DashboardFragment.openGame builds for a subtopic card of app 2 or 3. */
    static Intent dashboardIntent(Context ctx, int appId, int topic, int subtopic) {
        Intent intent = new Intent(ctx, wpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("gameTypeFlag", 8);
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("TopicID", topic);
        bundle.putInt("SubtopicID", subtopic);
        bundle.putString("TopicTitleGame", "Topic");
        bundle.putString("SubtopicTitleGame", "Subtopic");
        bundle.putInt("colorTheme", 1);
        QuestionLoader loader = new QuestionLoader(ctx, 8, AppUtils.getOrCreateStoredValue(ctx), AppUtils.getLanguageId(ctx),
                new GameProgress(ctx).getGameLevel(appId), topic, subtopic, AppPreferences.getLanguageSettings(ctx));
        bundle.putParcelable("listWordsID", new WordListParcel(loader.loadAll(appId)));
        intent.putExtras(bundle);
        return intent;
    }

    static wpActivity open(int appId, int topic, int subtopic) {
        Context ctx = RuntimeEnvironment.getApplication();
        wpActivity host = Robolectric.buildActivity(wpActivity.class, dashboardIntent(ctx, appId, topic, subtopic)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        installCourse(RuntimeEnvironment.getApplication());
    }

    /** A finger tap in the middle of the view (the games' TouchFadeListener takes it). */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the round's delays pass: the host goes back to the game circle and saves the results. */
    static void finishRound(wpActivity host) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(host.getCurrentFragment() instanceof ChooseGamesCircleFragment);
    }

    /** The word's score as the progress table holds it, read by the app's progress class. */
    static float score(int type, int wordId) throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        float score = 0;
        for (int i = 0; i < 100 && score <= 0; i++) {
            idle();
            score = new LearningProgressTask(ctx, 15).getScoreForId(wordId, type).getScore();
            if (score <= 0) Thread.sleep(50);
        }
        return score;
    }

    static Fragment play(wpActivity host, int gameId) {
        host.setGameIdAndLoad(gameId, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Fragment game = host.getCurrentFragment();
        assertEquals("game_" + gameId, game.getTag());
        return game;
    }

    @Test
    public void findImage202_rightAnswerIsRecorded_wrongFirstTryIsNot() throws Exception {
        wpActivity host = open(2, 1, 1);
        assertTrue(host.getCurrentFragment() instanceof ChooseGamesCircleFragment);
        FindImageFragment game = (FindImageFragment) play(host, 202);
        int word = game.currentWord.getId();
        assertNotNull("options " + game.gameData.size() + " word " + word + " topic " + game.topicId + "/" + game.subtopicId, game.getView().findViewWithTag("test_correct_choose"));
        View right = game.getView().findViewWithTag("test_correct_choose");
        tap(right);
        assertEquals("image " + right.getMeasuredWidth() + "x" + right.getMeasuredHeight() + " a" + right.getAlpha() + " busy " + game.busy, 1, host.correctAnswers);
        finishRound(host);
        assertTrue(score(2, word) > 0);

        game = (FindImageFragment) play(host, 202);
        int wrong = 0;
        while (game.gameData.get(wrong).getId() == game.currentWord.getId()) wrong++;
        tap(game.getView().findViewById(host.getResources().getIdentifier("image_" + wrong, "id", host.getPackageName())));
        assertEquals(1, host.wrongAnswers);
        int kept = host.allResults.size();
        tap(game.getView().findViewWithTag("test_correct_choose"));
        assertEquals(2, host.correctAnswers);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("a word found after a miss is not learned", kept, host.allResults.size());
    }

    @Test
    public void chooseWord208and302_rightSlotRecords_wrongSlotKeepsNothing() throws Exception {
        for (int gameId : new int[]{208, 302}) {
            int type = gameId / 100;
            wpActivity host = open(type, 1, 1);
            WordsChooseFragment game = (WordsChooseFragment) play(host, gameId);
            int word = game.currentWord.getWordId();
            View slot = game.randomIndex == 0 ? game.firstLayout : game.secondLayout;
            StringBuilder chain = new StringBuilder();
            for (View v = slot; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                chain.append(v.getClass().getSimpleName()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(" m").append(v.getMeasuredHeight()).append(" vis").append(v.getVisibility()).append(" | ");
            if (slot.getParent() instanceof android.view.ViewGroup) { android.view.ViewGroup g = (android.view.ViewGroup) slot.getParent(); for (int k = 0; k < g.getChildCount(); k++) chain.append("\n  child ").append(g.getChildAt(k).getClass().getSimpleName()).append(' ').append(g.getChildAt(k).getHeight()).append(" vis").append(g.getChildAt(k).getVisibility()); }
            assertTrue("slot " + chain, slot.getHeight() > 0);
            tap(slot);
            assertEquals(1, host.allResults.size());
            assertEquals(type, host.allResults.get(0).getType());
            finishRound(host);
            assertTrue(score(type, word) > 0);

            game = (WordsChooseFragment) play(host, gameId);
            tap(game.randomIndex == 0 ? game.secondLayout : game.firstLayout);
            assertEquals(0, game.answerGame);
            tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(1, host.allResults.size());
        }
    }

    @Test
    public void flashCards201and301_eachSeenCardIsRecorded() throws Exception {
        for (int gameId : new int[]{201, 301}) {
            int type = gameId / 100;
            wpActivity host = open(type, 1, 1);
            VocabularyFragmentBase game = (VocabularyFragmentBase) play(host, gameId);
            game.nextPage(false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            int seen = game.words.get(1).getId();
            boolean kept = false;
            for (WordResult r : host.allResults) kept |= r.getWordId() == seen && r.getType() == type;
            assertTrue(kept);
            host.proceedToNextStep();
            idle();
            assertTrue(host.getCurrentFragment() instanceof ChooseGamesCircleFragment);
            assertTrue(score(type, seen) > 0);
        }
    }

    @Test
    public void match209_rightPairRecorded_wrongPairNot() throws Exception {
        wpActivity host = open(2, 1, 1);
        MatchFragment game = (MatchFragment) play(host, 209);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int word = game.topInUse.get(0);
        int partner = game.bottomInUse.indexOf(word), other = partner == 0 ? 1 : 0;
        tap(game.findTopCard(game.board, 0));
        tap(game.findBottomCard(game.board, other));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, host.wrongAnswers);
        assertTrue(host.allResults.isEmpty());
        tap(game.findTopCard(game.board, 0));
        tap(game.findBottomCard(game.board, partner));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, host.allResults.size());
        assertEquals(word, host.allResults.get(0).getWordId());
    }
}
