package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.ResourceDownloader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.billing.CompletedCourses;
import app.billing.LearningProgressTask;
import app.chooser.ChooseGamesCircleFragment;
import app.dashboard2.DashboardFragment;
import app.fillblank.FillInTheBlankFragment;
import app.fillblank.ListenWritePhrasesFragment;
import app.games.screens.FindImageFragment;
import app.games.screens.ListenAndWriteFragment;
import app.games.screens.TrueOrFalseArticleFragment;
import app.listen.EndGameFragment;
import app.listen.ListenChooseFragment;
import app.listen.MatchFragment;
import app.listen.VocabularyFragmentBase;
import app.listen.WordsChooseFragment;
import app.model.WordEntry;
import app.storage.AlphabetDatabase;
import app.storage.CoursesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import dashboard.DashboardCard;
import dialogs.DialogsTest;
import localserver.LocalServer;
import models.ChipItem;
import models.WordResult;

/**
 * The games as a returning learner reaches them: MainActivity's Learn tab, a topic card of the
 * words (or phrases) course, its game circle in the game host, then a game's chip.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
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

    /** Each test is a new app process on a clean install: the app's singletons go with the old one's files. */
    @Before
    public void setUp() {
        newProcess();
    }

    public static void newProcess() {
        WordsDatabase.closeInstance();
        PhrasesDatabase.releaseInstance();
        CoursesDatabase.releaseInstance();
        AlphabetDatabase.releaseInstance();
        UserDataDatabase.closeAll();
        ResourceDownloader.instance = null;
        // the last process's screens, still running in the test's JVM, no longer receive its events
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
    }

    /** A finger tap in the middle of the view (the games' TouchFadeListener takes it). */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A returning learner of the shipped course opens the words (2) or phrases (3) tab of the
     * Learn page and taps the first card of its first topic; the game host it starts shows the
     * card's game circle.
     */
    public static wpActivity open(int appId) {
        return open(start(), appId);
    }

    /** The same on a main screen already started. */
    public static wpActivity open(MainActivity main, int appId) {
        // the course tabs: alphabet, words, phrases
        main.findViewById(appId == 2 ? R.id.mLayoutSecondTab : R.id.mLayoutThirdTab).performClick();
        DashboardFragment learn = null;
        for (int i = 0; i < 30 && (learn == null || learn.listContainer.getChildCount() == 0); i++) {
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof DashboardFragment && ((DashboardFragment) f).appId == appId) learn = (DashboardFragment) f;
        }
        // the first topic opens on the course's first start; else a tap on its header opens it
        // (the fragment gets the topic and its cards once its row is bound, which may come after the row shows)
        View topic = learn.listContainer.getChildAt(0);
        ViewGroup entries = null;
        for (int i = 0; i < 40 && (entries == null || entries.getChildCount() == 0
                || learn.topics.isEmpty() || learn.topics.get(0).getCards().isEmpty()); i++) {
            if (i == 4 && (entries == null || entries.getChildCount() == 0)) tap(topic.findViewById(R.id.card));
            settle();
            entries = topic.findViewById(app.res2.ResourceIds.entriesContainer);
        }
        DashboardCard card = (DashboardCard) learn.topics.get(0).getCards().get(0);
        assertTrue("the topic's first card is open", !card.isLocked() && card.getId() > 0);
        tap(entries.getChildAt(0).findViewById(R.id.card));
        settle();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), game.getComponent().getClassName());
        wpActivity host = Robolectric.buildActivity(wpActivity.class, game).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(host.getCurrentFragment() instanceof ChooseGamesCircleFragment);
        return host;
    }

    /**
     * A returning learner of the shipped course starts the app on a clean install (nothing placed
     * in its files): the start fetches the course's databases.
     */
    static MainActivity start() {
        return launch().get();
    }

    /** The same, keeping the main screen's controller: the system stops and resumes it around a game. */
    public static ActivityController<MainActivity> launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        for (int i = 0; i < 30 && !fetched(main); i++) settle();
        assertTrue("the course databases fetched", fetched(main));
        return app;
    }

    static boolean fetched(Context ctx) {
        for (String db : new String[]{"Words_15.db", "Words_16.db", "Phrases_15.db", "Phrases_16.db", "FEL_Alphabet_Android_15.db"})
            if (ctx.getDatabasePath(db).length() <= 4096) return false;
        return true;
    }

    /** The ids of the games the circle offers (its playable chips). */
    static List<Integer> offered(wpActivity host) {
        List<Integer> ids = new ArrayList<>();
        for (ChipItem chip : ((ChooseGamesCircleFragment) host.getCurrentFragment()).chips)
            if (chip.getState() == 1) ids.add(chip.getGameId());
        return ids;
    }

    /** Taps the circle's chip of the game, as the learner does; the game's screen comes up. */
    public static Fragment play(wpActivity host, int gameId) {
        ChooseGamesCircleFragment circle = (ChooseGamesCircleFragment) host.getCurrentFragment();
        RecyclerView grid = circle.getView().findViewById(app.res2.ResourceIds.gamesRecyclerView);
        int position = -1;
        for (int i = 0; i < circle.chipAdapter.items.size(); i++)
            if (circle.chipAdapter.items.get(i).getGameId() == gameId && circle.chipAdapter.items.get(i).getState() == 1) position = i;
        assertTrue("the circle offers " + gameId, position >= 0);
        RecyclerView.ViewHolder chip = grid.findViewHolderForAdapterPosition(position);
        assertTrue("chip " + gameId + " laid out", chip != null && chip.itemView.getWidth() > 0);
        chip.itemView.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Fragment game = host.getCurrentFragment();
        assertEquals("game_" + gameId, game.getTag());
        return game;
    }

    /** Answers the game's rounds left right: it ends on its results screen, which goes back to the game circle. */
    public static void finishRound(wpActivity host) {
        answerRounds(host, false);
        toCircle(host);
    }

    /**
     * Lets the answered round's delays pass and answers each round the game has left as the learner
     * does, right (where missFirst, find-image and choose-the-word first wrong: its word stays not
     * learned), until the game's results screen shows.
     */
    public static void answerRounds(wpActivity host, boolean missFirst) {
        Fragment answered = host.getCurrentFragment();
        for (int i = 0; i < 60 && !(host.getCurrentFragment() instanceof EndGameFragment); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Fragment game = host.getCurrentFragment();
            if (game == answered || game instanceof EndGameFragment) continue;
            answered = game;
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // its views come in
            int right = host.correctAnswers;
            if (game instanceof FindImageFragment) {
                FindImageFragment find = (FindImageFragment) game;
                int wrong = 0;
                while (find.gameData.get(wrong).getId() == find.currentWord.getId()) wrong++;
                if (missFirst) tap(game.getView().findViewById(host.getResources().getIdentifier("image_" + wrong, "id", host.getPackageName())));
                tap(game.getView().findViewWithTag("test_correct_choose"));
            } else if (game instanceof WordsChooseFragment) {
                WordsChooseFragment choose = (WordsChooseFragment) game;
                if (missFirst) tap(choose.randomIndex == 0 ? choose.secondLayout : choose.firstLayout);
                tap(choose.randomIndex == 0 ? choose.firstLayout : choose.secondLayout);
            } else if (game instanceof ListenChooseFragment) {
                GameScreensTest.tapItem(((ListenChooseFragment) game).recyclerView, GameScreensTest.option((ListenChooseFragment) game, true));
            } else if (game instanceof TrueOrFalseArticleFragment) {
                tap(GameScreensTest.choice((TrueOrFalseArticleFragment) game, true));
            } else if (game instanceof ListenAndWriteFragment) {
                ListenAndWriteFragment write = (ListenAndWriteFragment) game;
                for (int guard = 0; host.correctAnswers == right && guard < 60; guard++) {
                    char next = write.chars[write.startEnd[0] + write.index + 1];
                    GameScreensTest.tapItem(write.recycler, GameScreensTest.chip(write.letters.size(), p -> write.lettersMatch((Character) write.letters.get(p), next)));
                }
            } else if (game instanceof ListenWritePhrasesFragment) {
                ListenWritePhrasesFragment fill = (ListenWritePhrasesFragment) game;
                for (int guard = 0; host.correctAnswers == right && guard < 60; guard++)
                    GameScreensTest.tapItem(fill.recyclerView, GameScreensTest.chip(fill.listLetters.size(), p -> fill.onLetterCheckListener.getLetterState(p) == 2));
            } else if (game instanceof FillInTheBlankFragment) {
                FillInTheBlankFragment fill = (FillInTheBlankFragment) game;
                for (int guard = 0; host.correctAnswers == right && guard < 60; guard++) {
                    char next = Character.toLowerCase(fill.findSingleWord.charAt(fill.writeIndex + 1));
                    GameScreensTest.tapItem(fill.recyclerView, GameScreensTest.chip(fill.listLetters.size(), p -> Character.toLowerCase(((String) fill.listLetters.get(p)).charAt(0)) == next));
                }
            }
        }
    }

    /** The results screen the round ended on: its continue, tapped at its laid-out size, goes back to the circle. */
    public static void toCircle(wpActivity host) {
        for (int i = 0; i < 30 && !(host.getCurrentFragment() instanceof EndGameFragment); i++) settle();
        assertTrue(String.valueOf(host.getCurrentFragment()), host.getCurrentFragment() instanceof EndGameFragment);
        settle(); // its buttons fade in
        DialogsTest.tap(host.getCurrentFragment().getView().findViewById(R.id.btnContinue));
        for (int i = 0; i < 30 && !(host.getCurrentFragment() instanceof ChooseGamesCircleFragment); i++) settle();
        assertTrue(String.valueOf(host.getCurrentFragment()), host.getCurrentFragment() instanceof ChooseGamesCircleFragment);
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

    /**
     * The circle offers the games of the shipped Games table the host has a screen for, and
     * each chip opens its game (the match games come from level 2 on).
     */
    @Test
    public void eachGameTheCircleOffersOpensItsScreen() throws Exception {
        for (int appId : new int[]{2, 3}) {
            wpActivity host = open(appId);
            List<Integer> games = offered(host);
            assertEquals(appId == 2 ? Arrays.asList(201, 202, 208, 212, 213, 214, 217, 218, 219) : Arrays.asList(301, 302, 307), games);
            for (int gameId : games) {
                play(host, gameId);
                // each of its rounds is over: its results screen goes back to the circle
                for (int i = 0; i < 20 && !(host.getCurrentFragment() instanceof EndGameFragment); i++) {
                    host.proceedToNextStep();
                    idle();
                }
                toCircle(host);
            }
        }
    }

    @Test
    public void findImage202_wrongAndRightCounted_rightFirstTryRecorded() throws Exception {
        wpActivity host = open(2);
        FindImageFragment game = (FindImageFragment) play(host, 202);
        int word = game.currentWord.getId();
        tap(game.getView().findViewWithTag("test_correct_choose"));
        assertEquals(1, host.correctAnswers);
        // the card's other words, each a round of its own, stay new for the next pick
        answerRounds(host, true);
        toCircle(host);
        assertTrue(score(2, word) > 0);

        game = (FindImageFragment) play(host, 202);
        int wrong = 0;
        while (game.gameData.get(wrong).getId() == game.currentWord.getId()) wrong++;
        int missed = game.currentWord.getId();
        tap(game.getView().findViewById(host.getResources().getIdentifier("image_" + wrong, "id", host.getPackageName())));
        assertEquals(1, host.wrongAnswers);
        int kept = host.allResults.size();
        tap(game.getView().findViewWithTag("test_correct_choose"));
        // each game picked in the circle counts its own round
        assertEquals(1, host.correctAnswers);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(kept + 1, host.allResults.size());
        assertEquals(missed, host.allResults.get(kept).getWordId());
        assertEquals("a word found after a miss is kept wrong", 0, host.allResults.get(kept).getResult());
        assertEquals("a word found after a miss is not learned", 0f, score(2, missed), 0f);
    }

    @Test
    public void chooseWord208and302_wrongAndRightCounted_rightRecorded() throws Exception {
        for (int gameId : new int[]{208, 302}) {
            int type = gameId / 100;
            wpActivity host = open(type);
            WordsChooseFragment game = (WordsChooseFragment) play(host, gameId);
            int word = game.currentWord.getWordId();
            tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
            assertEquals(1, host.correctAnswers);
            assertEquals(0, host.wrongAnswers);
            assertEquals(1, host.allResults.size());
            assertEquals(type, host.allResults.get(0).getType());
            // the card's other words, each a round of its own, stay new for the next pick
            answerRounds(host, true);
            toCircle(host);
            assertTrue(score(type, word) > 0);

            game = (WordsChooseFragment) play(host, gameId);
            int missed = game.currentWord.getWordId();
            int kept = host.allResults.size();
            tap(game.randomIndex == 0 ? game.secondLayout : game.firstLayout);
            assertEquals(1, host.wrongAnswers);
            assertEquals(0, game.answerGame);
            tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
            // each game picked in the circle counts its own round
            assertEquals(1, host.correctAnswers);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(kept + 1, host.allResults.size());
            assertEquals(missed, host.allResults.get(kept).getWordId());
            assertEquals("a word found after a miss is kept wrong", 0, host.allResults.get(kept).getResult());
            assertEquals("a word found after a miss is not learned", 0f, score(type, missed), 0f);
        }
    }

    /**
     * Choose-the-word (208) on a card of new words asks each of them in turn, a round each (the
     * first missed, then answered); only after the last does it end on its results screen, which
     * counts the missed word wrong and the others right, and continue goes back to the circle.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public void chooseWord208_asksEachNewWordOfTheCardInTurn_thenEndsOnItsResults() throws Exception {
        wpActivity host = open(2);
        List<Integer> card = new ArrayList<>(), asked = new ArrayList<>();
        for (Object word : host.rounds) card.add(((WordEntry) word).getWordId());
        WordsChooseFragment game = (WordsChooseFragment) play(host, 208);
        tap(game.randomIndex == 0 ? game.secondLayout : game.firstLayout);
        while (game != null) {
            asked.add(game.currentWord.getWordId());
            tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Fragment next = host.getCurrentFragment();
            assertTrue(String.valueOf(next), next != game);
            if (asked.size() == 1) RoutesTest.picture(host, "game_208_second_round");
            game = next instanceof WordsChooseFragment ? (WordsChooseFragment) next : null;
        }
        assertTrue(card.size() > 1);
        assertEquals(new HashSet<>(card), new HashSet<>(asked));
        assertEquals(card.size(), asked.size());
        settle();
        View end = host.getCurrentFragment().getView();
        assertEquals(String.valueOf(card.size() - 1), ((TextView) end.findViewById(R.id.tvCq)).getText().toString());
        assertEquals("1", ((TextView) end.findViewById(R.id.tvWq)).getText().toString());
        toCircle(host);
    }

    @Test
    public void flashCards201and301_eachSeenCardIsRecorded() throws Exception {
        for (int gameId : new int[]{201, 301}) {
            int type = gameId / 100;
            wpActivity host = open(type);
            VocabularyFragmentBase game = (VocabularyFragmentBase) play(host, gameId);
            game.nextPage(false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            int seen = game.words.get(1).getId();
            boolean kept = false;
            for (WordResult r : host.allResults) kept |= r.getWordId() == seen && r.getType() == type;
            assertTrue(kept);
            host.proceedToNextStep();
            toCircle(host);
            assertTrue(score(type, seen) > 0);
        }
    }

    /**
     * The phone turned sideways in the flash cards (201): the game host is made anew, and the card
     * seen before the turn still counts in the progress table.
     */
    @Test
    public void flashCards201_turnedSideways_seenCardIsRecorded() throws Exception {
        wpActivity host = open(2);
        VocabularyFragmentBase game = (VocabularyFragmentBase) play(host, 201);
        game.nextPage(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int seen = game.words.get(1).getId();
        host.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(score(2, seen) > 0);
    }

    /**
     * Match (209; 304 for phrases): the circle offers it from level 2 on, which the shipped
     * course keeps for subscribers, so the host is asked for it as that circle's chip asks.
     */
    @Test
    public void match209_wrongPairCounted_rightPairRecorded() throws Exception {
        wpActivity host = open(2);
        host.setGameIdAndLoad(209, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MatchFragment game = (MatchFragment) host.getCurrentFragment();
        int word = game.topInUse.get(0);
        int partner = game.bottomInUse.indexOf(word), other = partner == 0 ? 1 : 0;
        tap(game.findTopCard(game.board, 0));
        tap(game.findBottomCard(game.board, other));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, host.wrongAnswers);
        // the wrong pair keeps its word's answer as wrong
        assertEquals(1, host.allResults.size());
        assertEquals(word, host.allResults.get(0).getWordId());
        assertEquals(0, host.allResults.get(0).getResult());
        tap(game.findTopCard(game.board, 0));
        tap(game.findBottomCard(game.board, partner));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, host.allResults.size());
        assertEquals(word, host.allResults.get(1).getWordId());
        assertEquals(1, host.allResults.get(1).getResult());
    }
}
