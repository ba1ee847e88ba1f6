package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.dutch.R;
import com.norvotix.utils.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.billing.QuestionLoader;
import app.chooser.ChooseGamesCircleFragment;
import app.games.screens.TrueOrFalseArticleFragment;
import app.listen.EndGameFavoriteFragment;
import app.listen.EndGameFragment;
import app.listen.VocabularyFragmentBase;
import app.media.AchievementManager.AchievementLevel;
import app.model.WordListParcel;
import app.settings.StreakGoalFragment;
import endgame.EndGameAchievementsFragment;
import endgame.EndGameRateFragment;
import localserver.LocalServer;

/**
 * The end-of-game screens the game host shows: the results after the last round, the favourites'
 * end, and the screens it opens by number.
 */
@RunWith(RobolectricTestRunner.class)
public class EndGameTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        GamesTest.newProcess();
    }

    private static wpActivity start(int mode, ArrayList words, int reviewType) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, wpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("reviewAppID", 2);
        bundle.putInt("gameTypeFlag", mode);
        bundle.putParcelable("listWordsID", new WordListParcel(words));
        if (mode == 9) bundle.putInt("reviewType", reviewType);
        intent.putExtras(bundle);
        wpActivity host = Robolectric.buildActivity(wpActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return host;
    }

    /** Plays the flash cards to the end, as the next button does. */
    private static void playCards(wpActivity host) {
        VocabularyFragmentBase cards = (VocabularyFragmentBase) host.getCurrentFragment();
        for (int i = 0; i <= cards.words.size(); i++) {
            cards.nextPage(false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static Fragment waitFor(wpActivity host, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 100 && !screen.isInstance(host.getCurrentFragment()) && !host.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return host.getCurrentFragment();
    }

    /**
     * A review of the articles kind (8), started as the review list starts it: its words are
     * dealt into the article games, a wrong and a right answer are counted, and after the last
     * round the results screen shows the counts; continue leaves the game.
     */
    @Test
    public void reviewGamesEndOnTheResults_thenContinueLeavesTheGame() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GamesTest.start();
        ArrayList words = new QuestionLoader(ctx, 9, AppUtils.getOrCreateStoredValue(ctx), AppUtils.getLanguageId(ctx))
                .loadByIds(2, AppUtils.buildIdEntries(2, new String[]{"1", "2", "3"}));
        wpActivity host = start(9, words, 8);
        for (int round = 0; round < 3; round++) {
            Fragment game = waitFor(host, TrueOrFalseArticleFragment.class);
            assertTrue(String.valueOf(game), game instanceof TrueOrFalseArticleFragment);
            TrueOrFalseArticleFragment article = (TrueOrFalseArticleFragment) game;
            if (round == 0) GamesTest.tap(game.getView().findViewById(article.isTrueAnswer ? R.id.secondChoiceContainer : R.id.firstChoiceContainer));
            GamesTest.tap(game.getView().findViewById(article.isTrueAnswer ? R.id.firstChoiceContainer : R.id.secondChoiceContainer));
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        }
        Fragment end = waitFor(host, EndGameFragment.class);
        assertTrue(String.valueOf(end), end instanceof EndGameFragment);
        assertEquals("3", ((TextView) end.getView().findViewById(R.id.tvCq)).getText().toString());
        assertEquals("1", ((TextView) end.getView().findViewById(R.id.tvWq)).getText().toString());
        GamesTest.tap(end.getView().findViewById(R.id.btnContinue));
        for (int i = 0; i < 100 && !host.isFinishing() && !(host.getCurrentFragment() instanceof EndGameAchievementsFragment); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(host.isFinishing() || host.getCurrentFragment() instanceof EndGameAchievementsFragment);
    }

    @Test
    public void favouritesGameEndsOnItsOwnScreen_exitCloses() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GamesTest.start();
        ArrayList<int[]> cards = new ArrayList<>();
        cards.add(new int[]{2, 1});
        cards.add(new int[]{2, 2});
        ArrayList words = new QuestionLoader(ctx, 10, AppUtils.getOrCreateStoredValue(ctx), AppUtils.getLanguageId(ctx)).collectMatchedCards(cards);
        wpActivity host = start(10, words, 0);
        playCards(host);
        Fragment end = waitFor(host, EndGameFavoriteFragment.class);
        assertTrue(String.valueOf(end), end instanceof EndGameFavoriteFragment);
        GamesTest.tap(end.getView().findViewById(R.id.exitButton));
        assertTrue(host.isFinishing());
    }

    @Test
    public void screensByNumber_rateStreakAchievement_andClose() {
        wpActivity host = GamesTest.open(2);
        host.navigateTo(33, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Fragment rate = host.getCurrentFragment();
        assertTrue(String.valueOf(rate), rate instanceof EndGameRateFragment);
        GamesTest.tap(rate.getView().findViewById(R.id.laterButton));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.getCurrentFragment() instanceof ChooseGamesCircleFragment);

        host.navigateTo(31, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.getCurrentFragment() instanceof StreakGoalFragment);

        Bundle extra = new Bundle();
        extra.putSerializable("achievementData", new AchievementLevel(1, 1, "words_1", "10 words", "You learned 10 words", 10, new int[4]));
        host.showEndScreen(37, 1, extra);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment achievement = host.getCurrentFragment();
        assertTrue(achievement instanceof EndGameAchievementsFragment);
        assertEquals("You learned 10 words", ((TextView) achievement.getView().findViewById(R.id.achievementText)).getText().toString());

        host.navigateTo(24, 1);
        assertTrue(host.isFinishing());
    }
}
