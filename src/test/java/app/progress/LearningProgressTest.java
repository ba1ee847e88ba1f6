package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.dutch.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.chooser.ChooseGamesCircleFragment;
import app.dashboard2.DashboardFragment;
import app.games.screens.FindImageFragment;
import app.listen.EndGameFragment;
import app.listen.VocabularyFragmentBase;
import app.listen.WordsChooseFragment;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.review.ReviewFragment;
import dialogs.DialogsTest;
import events.GameEvent;
import localserver.LocalServer;
import models.ChipItem;

/**
 * Learning progress as a returning learner of course 15 makes it from the app's start: the live
 * answers of a Learn card's games move the card's count; the games picked on the game selection
 * screen are the ones a word needs, and the words learned with them reach the circle's chips, the
 * card and the review, whose game ends on the results screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class LearningProgressTest {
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
    public void setUp() {
        GamesTest.newProcess();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The words topic's count on the Learn tab: learned / all. */
    private static String count(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DashboardFragment && ((DashboardFragment) f).appId == 2) {
                View topic = ((DashboardFragment) f).listContainer.getChildAt(0);
                return ((TextView) topic.findViewById(ResourceIds.learnedCount)).getText() + "" + ((TextView) topic.findViewById(ResourceIds.totalCount)).getText();
            }
        }
        return null;
    }

    /** The Learn card's circle opens the game host over the main screen, which the system stops. */
    private static wpActivity openCircle(ActivityController<MainActivity> app) {
        wpActivity host = GamesTest.open(app.get(), 2);
        app.pause().stop();
        return host;
    }

    /** Back on the circle closes the game host; the main screen comes back. */
    private static void leave(ActivityController<MainActivity> app, wpActivity host) throws InterruptedException {
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
        app.restart().resume();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Plays the flash cards of the round to their end, as the next button does. */
    private static void playCards(VocabularyFragmentBase cards) {
        for (int i = 0; i <= cards.words.size(); i++) {
            cards.nextPage(false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static ChipItem chip(wpActivity host, int gameId) {
        for (ChipItem chip : ((ChooseGamesCircleFragment) host.getCurrentFragment()).chips)
            if (chip.getGameId() == gameId) return chip;
        return null;
    }

    /**
     * A find-image game (the games' answer step, a round for each of the card's three words) moves
     * the words topic's count once the main screen is back: live answers, which the progress task
     * reports to the dashboard; the flash cards of the same words (the host's own) then keep it:
     * a word counts once.
     */
    @Test
    public void liveAnswersOfTheCardsGamesMoveItsCount() throws Exception {
        ActivityController<MainActivity> app = GamesTest.launch();
        wpActivity host = openCircle(app);
        assertEquals("0/6", count(app.get()));
        FindImageFragment image = (FindImageFragment) GamesTest.play(host, 202);
        GamesTest.tap(image.getView().findViewWithTag("test_correct_choose"));
        // a round for each of the card's three words
        GamesTest.finishRound(host);
        leave(app, host);
        assertEquals("3/6", count(app.get()));

        host = openCircle(app);
        // the reopened circle's chips: the game played shows its share of the card's words
        assertTrue(chip(host, 202).getProgress() > 0);
        assertEquals(0, chip(host, 208).getProgress());
        RoutesTest.picture(host, "circle_reopened");
        VocabularyFragmentBase cards = (VocabularyFragmentBase) GamesTest.play(host, 201);
        playCards(cards);
        GamesTest.toCircle(host);
        leave(app, host);
        assertEquals("3/6", count(app.get()));
    }

    /**
     * More's settings: the category switch (custom games) and its game selection, where the
     * learner keeps only choose-the-word (208) of the word games. The card's circle then offers
     * the flash cards and 208 only; the flash cards and 208 rounds until the card's three
     * words are learned (the chips reach 100, the card counts them), and the review of the words
     * learned today, opened as its notification opens it, lists them and plays them to the results
     * screen, which shows the round's counts and whose continue button closes the review.
     */
    @Test
    public void gamesPickedOnTheSelectionScreenLearnTheCardsWords_theirReviewEndsOnTheResults() throws Exception {
        ActivityController<MainActivity> app = GamesTest.launch();
        MainActivity main = app.get();
        View screen = main.getWindow().getDecorView();
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.nav_settings));
        DialogsTest.tap(DialogsTest.find(screen, "Legal"));
        DialogsTest.tap(DialogsTest.find(screen, "Category title"));
        DialogsTest.tap(DialogsTest.find(screen, "Category linked title"));
        RoutesTest.picture(main, "game_selection");
        View wordGames = main.findViewById(ResourceIds.first_lessons_list);
        for (String game : new String[]{"Game 2", "Game 9", "Game 12", "Game 13", "Game 14", "Game 17", "Game 18", "Game 19"})
            DialogsTest.tap(DialogsTest.find(wordGames, game));
        back(main);
        back(main);
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.nav_home));

        wpActivity host = openCircle(app);
        List<Integer> playable = new ArrayList<>();
        for (ChipItem chip : ((ChooseGamesCircleFragment) host.getCurrentFragment()).chips)
            if (chip.getState() == 1) playable.add(chip.getGameId());
        assertEquals(Arrays.asList(201, 208), playable);
        // rounds until the three words are learned (a round may deal a word learned already)
        for (int round = 0; round < 16 && chip(host, 201).getProgress() + chip(host, 208).getProgress() < 200; round++) {
            if (chip(host, 201).getProgress() < 100) {
                playCards((VocabularyFragmentBase) GamesTest.play(host, 201));
                GamesTest.toCircle(host);
                continue;
            }
            WordsChooseFragment game = (WordsChooseFragment) GamesTest.play(host, 208);
            GamesTest.tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
            GamesTest.finishRound(host);
        }
        await(() -> chip(host, 208).getProgress() == 100);
        assertEquals(100, chip(host, 201).getProgress());
        assertEquals(100, chip(host, 208).getProgress());
        RoutesTest.picture(host, "circle_learned");
        leave(app, host);
        assertEquals("3/6", count(main));
        RoutesTest.picture(main, "card_learned");

        EventBus.getDefault().post(new GameEvent(13, 3));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ReviewFragment setup = (ReviewFragment) main.getSupportFragmentManager().findFragmentByTag("review_fragment");
        await(() -> DialogsTest.find(setup.getView(), "Review group plus 1") != null);
        DialogsTest.tap(DialogsTest.find(setup.getView(), "Review group plus 1"));
        assertTrue(DialogsTest.find(setup.getView(), "Items count words 3") != null);
        RoutesTest.picture(main, "review_learned");
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        DialogsTest.tap(setup.optionsLayout);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        wpActivity review = Robolectric.buildActivity(wpActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, review.reviewType);
        VocabularyFragmentBase cards = (VocabularyFragmentBase) review.getCurrentFragment();
        assertEquals(3, cards.words.size());
        playCards(cards);
        await(() -> review.getCurrentFragment() instanceof EndGameFragment);
        assertTrue(String.valueOf(review.getCurrentFragment()), review.getCurrentFragment() instanceof EndGameFragment);
        EndGameFragment end = (EndGameFragment) review.getCurrentFragment();
        RoutesTest.picture(review, "review_end");
        // the flash cards answer nothing wrong: the counts are the lists', the three words seen right
        assertEquals("3/0", ((TextView) end.getView().findViewById(ResourceIdsPrimary.tvCq)).getText()
                + "/" + ((TextView) end.getView().findViewById(ResourceIdsPrimary.tvWq)).getText());
        await(() -> end.loadState == 2);
        DialogsTest.tap(end.getView().findViewById(ResourceIdsPrimary.btnContinue));
        // no achievement to show: continue ends the review, closing its host
        assertTrue(review.isFinishing());
    }
}
