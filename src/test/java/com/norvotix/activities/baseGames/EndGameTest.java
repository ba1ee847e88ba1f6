package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.chooser.ChooseGamesCircleFragment;
import app.course.CourseContentManager;
import app.games.screens.FindImageFragment;
import app.games.screens.TrueOrFalseArticleFragment;
import app.listen.EndGameFavoriteFragment;
import app.listen.EndGameFragment;
import app.listen.MatchFragment;
import app.listen.VocabularyFragmentBase;
import app.media.AchievementManager.AchievementLevel;
import app.review.ReviewFragment;
import app.settings.StreakGoalFragment;
import dialogs.DialogsTest;
import endgame.EndGameAchievementsFragment;
import endgame.EndGameRateFragment;
import events.GameEvent;
import localserver.LocalServer;
import models.ChipItem;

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

    /** The game host the main screen started (for a result), as the system starts it. */
    private static wpActivity started(MainActivity main) {
        ShadowActivity.IntentForResult game = null;
        for (int i = 0; i < 50 && (game = shadowOf(main).getNextStartedActivityForResult()) == null; i++) GamesTest.settle();
        assertEquals(wpActivity.class.getName(), game.intent.getComponent().getClassName());
        wpActivity host = Robolectric.buildActivity(wpActivity.class, game.intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return host;
    }

    /**
     * A review of the given kind from its setup screen, opened as its notification opens it
     * (GameEvent(13, notification)), started as its start button starts it, with three of the
     * course's words.
     */
    private static wpActivity startReview(int kind, int notification) {
        MainActivity main = GamesTest.start();
        EventBus.getDefault().post(new GameEvent(13, notification));
        GamesTest.idle();
        ((ReviewFragment) main.getSupportFragmentManager().findFragmentByTag("review_fragment")).launchReview(main, 2, kind, 9, new String[]{"1", "2", "3"});
        return started(main);
    }

    /**
     * Plays the circle's find-image game (202): its first word missed, then found, each further
     * round right, until its results screen has faded in. Returns the missed word.
     */
    private static String playFindImageWithAMiss(wpActivity host) throws InterruptedException {
        FindImageFragment game = (FindImageFragment) GamesTest.play(host, 202);
        String missed = game.currentWord.getText();
        int wrong = 0;
        while (game.gameData.get(wrong).getId() == game.currentWord.getId()) wrong++;
        GamesTest.tap(game.getView().findViewById(host.getResources().getIdentifier("image_" + wrong, "id", host.getPackageName())));
        GamesTest.tap(game.getView().findViewWithTag("test_correct_choose"));
        GamesTest.answerRounds(host, false);
        Fragment end = waitFor(host, EndGameFragment.class);
        assertTrue(String.valueOf(end), end instanceof EndGameFragment);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // its views fade in
        return missed;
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
     * The star shapes a row draws at its laid-out size (or only its filled, gold ones): the runs
     * of their ink across the middle of its drawn height.
     */
    public static int starsDrawn(View row, boolean filled) {
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        int top = drawn.getHeight(), bottom = 0, stars = 0;
        for (int y = 0; y < drawn.getHeight(); y++) for (int x = 0; x < drawn.getWidth(); x++) if (Color.alpha(drawn.getPixel(x, y)) != 0) { top = Math.min(top, y); bottom = y; }
        for (int x = 1, y = (top + bottom) / 2; x < drawn.getWidth(); x++) if (!isInk(drawn.getPixel(x - 1, y), filled) && isInk(drawn.getPixel(x, y), filled)) stars++;
        return stars;
    }

    private static boolean isInk(int pixel, boolean filled) {
        return Color.alpha(pixel) != 0 && (!filled || Color.blue(pixel) < 128);
    }

    /**
     * A review of the articles kind (8) from its setup screen (opened as the articles review's
     * notification opens it, GameEvent(13, 13)): its words are dealt into the article games, a
     * wrong and a right answer are counted, and after the last round the results screen shows
     * the counts of its lists under the row's three stars: the right count lists the two right
     * words, the wrong count the missed one, and continue leaves the game.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reviewGamesEndOnTheResults_thenContinueLeavesTheGame() throws Exception {
        // the setup lists the words in review with an article, and a clean install has none
        wpActivity host = startReview(8, 13);
        String missed = null;
        for (int round = 0; round < 3; round++) {
            Fragment game = waitFor(host, TrueOrFalseArticleFragment.class);
            assertTrue(String.valueOf(game), game instanceof TrueOrFalseArticleFragment);
            TrueOrFalseArticleFragment article = (TrueOrFalseArticleFragment) game;
            if (round == 0) {
                missed = article.currentWord.getText();
                GamesTest.tap(game.getView().findViewById(article.isTrueAnswer ? R.id.secondChoiceContainer : R.id.firstChoiceContainer));
            }
            GamesTest.tap(game.getView().findViewById(article.isTrueAnswer ? R.id.firstChoiceContainer : R.id.secondChoiceContainer));
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        }
        Fragment end = waitFor(host, EndGameFragment.class);
        assertTrue(String.valueOf(end), end instanceof EndGameFragment);
        assertEquals("2", ((TextView) end.getView().findViewById(R.id.tvCq)).getText().toString());
        assertEquals("1", ((TextView) end.getView().findViewById(R.id.tvWq)).getText().toString());
        // the star row draws its three stars (the review's mode, 9, is no count)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // its views fade in
        RoutesTest.picture(host, "review_results");
        assertEquals(3, starsDrawn(((EndGameFragment) end).starProgress, false));
        // the right count lists the review's right words; tapped again it closes, and the wrong count lists the missed word
        RecyclerView words = end.getView().findViewById(R.id.recWords);
        DialogsTest.tap(end.getView().findViewById(R.id.reWr));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(words.isShown());
        assertEquals(2, words.getChildCount());
        DialogsTest.tap(end.getView().findViewById(R.id.reWr));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        DialogsTest.tap(end.getView().findViewById(R.id.reWro));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(words.isShown());
        assertEquals(1, words.getChildCount());
        String row = ((TextView) words.getChildAt(0).findViewById(R.id.wordText)).getText().toString();
        assertTrue(row + " lists " + missed, row.startsWith(missed));
        // continue shows below the counts at its laid-out size
        DialogsTest.tap(end.getView().findViewById(R.id.btnContinue));
        for (int i = 0; i < 100 && !host.isFinishing() && !(host.getCurrentFragment() instanceof EndGameAchievementsFragment); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(host.isFinishing() || host.getCurrentFragment() instanceof EndGameAchievementsFragment);
    }

    /**
     * A words group review (kind 3, its setup opened as its notification opens it, GameEvent(13, 3))
     * plays its three words as flash cards, which answer nothing: its results count the three
     * words seen as right, and the right count opens them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flashCardReviewEndsOnResults_rightCountListsItsWords() throws Exception {
        // a clean install has no group to check
        wpActivity host = startReview(3, 3);
        playCards(host);
        Fragment end = waitFor(host, EndGameFragment.class);
        assertTrue(String.valueOf(end), end instanceof EndGameFragment);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("3", ((TextView) end.getView().findViewById(R.id.tvCq)).getText().toString());
        assertEquals("0", ((TextView) end.getView().findViewById(R.id.tvWq)).getText().toString());
        DialogsTest.tap(end.getView().findViewById(R.id.reWr));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView words = end.getView().findViewById(R.id.recWords);
        assertTrue(words.isShown());
        assertEquals(3, words.getChildCount());
        RoutesTest.picture(host, "review_cards_results");
    }

    /** A card a game reports wrong through recordAnswer is counted with the wrong words. */
    @Test
    public void aWrongAnswerRecordedForACardCountsAsWrong() throws Exception {
        wpActivity host = startReview(3, 3);
        VocabularyFragmentBase cards = (VocabularyFragmentBase) host.getCurrentFragment();
        host.recordAnswer(cards.words.get(1).getType(), 1, 201, 201, cards.words.get(1).getId(), "", 0);
        playCards(host);
        Fragment end = waitFor(host, EndGameFragment.class);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("2", ((TextView) end.getView().findViewById(R.id.tvCq)).getText().toString());
        assertEquals("1", ((TextView) end.getView().findViewById(R.id.tvWq)).getText().toString());
    }

    /**
     * A returning learner opens a card's circle and plays find-image (202): a wrong answer and
     * then the right one on the first of the card's three words, the others right. After the last
     * round the results screen counts two right words and one wrong, stars at two thirds. The
     * wrong count lists the missed word and closes on a second tap; the right count opens its two
     * words. "Practice again" replays the game, whose right answers end on full star progress
     * without "practice again", and continue goes back to the circle, whose find-image chip shows
     * progress.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleGameEndsOnItsRoundsResults_listsTheMissedWord_practiceAgainReplaysIt() throws Exception {
        wpActivity host = GamesTest.open(2);
        String missed = playFindImageWithAMiss(host);
        Fragment end = host.getCurrentFragment();
        View screen = end.getView();
        assertEquals("2", ((TextView) screen.findViewById(R.id.tvCq)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.tvWq)).getText().toString());
        assertEquals(2 / 3f, ((EndGameFragment) end).computeProgress(), 0.01f);
        assertTrue(((EndGameFragment) end).starProgress.isShown());
        // the wrong count opens its list (the right count stays in view): the missed word's row
        RecyclerView words = screen.findViewById(R.id.recWords);
        DialogsTest.tap(screen.findViewById(R.id.reWro));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertCountShown(screen.findViewById(R.id.reWr));
        assertTrue(words.isShown());
        assertEquals(1, words.getChildCount());
        TextView row = words.getChildAt(0).findViewById(R.id.wordText);
        assertTrue(row.getText() + " lists " + missed, row.isShown() && row.getText().toString().startsWith(missed));
        RoutesTest.picture(host, "circle_results");
        // tapped again it closes: the right count shows again
        DialogsTest.tap(screen.findViewById(R.id.reWro));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen.findViewById(R.id.reWr).getHeight() > 0);
        assertEquals(screen.findViewById(R.id.buttonsContainer).getWidth(), screen.findViewById(R.id.reWr).getWidth());
        // the right count opens its list: the two words answered right
        DialogsTest.tap(screen.findViewById(R.id.reWr));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertCountShown(screen.findViewById(R.id.reWro));
        assertEquals(host.getString(R.string.knownTitle), ((TextView) screen.findViewById(R.id.tvListTitle)).getText().toString());
        assertEquals(2, words.getChildCount());
        // "practice again" replays the game
        TextView home = screen.findViewById(R.id.btnbackHome);
        assertTrue(home.isShown());
        assertEquals(host.getString(R.string.practiceAgainText), home.getText().toString());
        DialogsTest.tap(home);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("game_202", host.getCurrentFragment().getTag());
        GamesTest.tap(host.getCurrentFragment().getView().findViewWithTag("test_correct_choose"));
        GamesTest.answerRounds(host, false);
        end = waitFor(host, EndGameFragment.class);
        assertTrue(String.valueOf(end), end instanceof EndGameFragment);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // the missed word, topped up to a single-item game's two rounds
        assertEquals("2", ((TextView) end.getView().findViewById(R.id.tvCq)).getText().toString());
        assertEquals("0", ((TextView) end.getView().findViewById(R.id.tvWq)).getText().toString());
        assertEquals(1f, ((EndGameFragment) end).computeProgress(), 0f);
        assertTrue(!host.getString(R.string.practiceAgainText).contentEquals(((TextView) end.getView().findViewById(R.id.btnbackHome)).getText()));
        GamesTest.toCircle(host);
        ChipItem chip = null;
        for (int i = 0; i < 30 && (chip == null || chip.getProgress() <= 0); i++) {
            GamesTest.settle();
            for (ChipItem c : ((ChooseGamesCircleFragment) host.getCurrentFragment()).chips) if (c.getGameId() == 202) chip = c;
        }
        assertTrue("the circle's find-image chip", chip != null && chip.getProgress() > 0);
    }

    /**
     * Turned sideways (the counts side by side in layout-land, a list open from the start), the
     * circle's find-image round with a miss ends on its results: the other count stays in view
     * and a tap on it switches to its list, the missed word's row, and back.
     */
    @Test
    @Config(qualifiers = "land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sidewaysResults_theOtherCountSwitchesLists() throws Exception {
        wpActivity host = GamesTest.open(2);
        String missed = playFindImageWithAMiss(host);
        Fragment end = host.getCurrentFragment();
        View screen = end.getView();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((EndGameFragment) end).choiceState);
        assertEquals(screen.findViewById(R.id.reWr).getTop(), screen.findViewById(R.id.reWro).getTop()); // side by side
        TextView title = screen.findViewById(R.id.tvListTitle);
        RecyclerView words = screen.findViewById(R.id.recWords);
        // no more wrong than right answers: the right list is open, and the wrong count shows beside it
        assertEquals(host.getString(R.string.knownTitle), title.getText().toString());
        assertCountShown(screen.findViewById(R.id.reWro));
        RoutesTest.picture(host, "circle_results_land");
        DialogsTest.tap(screen.findViewById(R.id.reWro));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(host.getString(R.string.unknownTitle), title.getText().toString());
        assertTrue(words.isShown() && words.getChildCount() > 0);
        TextView row = words.getChildAt(0).findViewById(R.id.wordText);
        assertTrue(row.getText() + " lists " + missed, row.isShown() && row.getText().toString().startsWith(missed));
        assertCountShown(screen.findViewById(R.id.reWr));
        RoutesTest.picture(host, "circle_results_land_wrong");
        DialogsTest.tap(screen.findViewById(R.id.reWr));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(host.getString(R.string.knownTitle), title.getText().toString());
        assertCountShown(screen.findViewById(R.id.reWro));
    }

    /** A count toggle shows its icon and count in full at its laid-out size. */
    public static void assertCountShown(View toggle) {
        ViewGroup count = (ViewGroup) toggle;
        assertTrue(toggle + " shown", count.isShown() && count.getWidth() > 0 && count.getHeight() > 0);
        for (int i = 0; i < count.getChildCount(); i++) {
            View part = count.getChildAt(i);
            boolean full = part.getWidth() > 0 && part.getHeight() > 0 && part.getRight() <= count.getWidth() && part.getBottom() <= count.getHeight();
            if (part instanceof TextView) {
                Layout text = ((TextView) part).getLayout();
                full &= text.getLineCount() == 1 && text.getLineWidth(0) <= part.getWidth();
            }
            assertTrue(part + " in full in " + count.getWidth() + "x" + count.getHeight(), full);
        }
    }

    /**
     * The review setup of the words not yet played in every game (kind 4, opened as its
     * notification opens it, GameEvent(13, 5)) after a flash-cards round lists that round's
     * subtopic, checked as the only one; its start button starts the review game with its words.
     */
    @Test
    public void reviewSetupListsTheRoundsWords_startButtonStartsTheirReview() throws Exception {
        wpActivity cards = GamesTest.open(2);
        GamesTest.play(cards, 201);
        playCards(cards);
        MainActivity main = GamesTest.start();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        EventBus.getDefault().post(new GameEvent(13, 5));
        GamesTest.settle();
        ReviewFragment setup = (ReviewFragment) main.getSupportFragmentManager().findFragmentByTag("review_fragment");
        android.widget.CheckBox row = (android.widget.CheckBox) ((android.view.ViewGroup) setup.getView().findViewById(app.res2.ResourceIds.itemsContainer)).getChildAt(0);
        assertTrue(row.isChecked());
        assertEquals(1f, setup.optionsLayout.getAlpha(), 0f);
        GamesTest.tap(setup.optionsLayout);
        wpActivity host = started(main);
        assertEquals(4, host.reviewType);
        assertTrue(host.getCurrentFragment() != null);
    }

    /**
     * A list of the favourites (opened as a shared list's import opens them, GameEvent(13, 14))
     * plays its words; the game ends on its own screen, whose continue closes the game, and so
     * does its exit. The lists' menu opens the entries per session and the play options over the
     * lists (back closes them); a list's review shows its games first, and the game picked there
     * (match) plays, not the flash cards.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouritesListPlaysItsGame_itsEndScreenContinueAndExitClose() throws Exception {
        MainActivity main = GamesTest.start();
        // a list of two words in the course's favourites, kept by the app's favourites store
        CourseContentManager store = new CourseContentManager(main, AppUtils.getOrCreateStoredValue(main));
        store.createFavoriteFolder(1);
        String table = AppUtils.getFavoriteId(main, null);
        store.addItems(table, store.addFolderItem(table, 1, "Kitchen").getItemId(), 2, new ArrayList<>(Arrays.asList(1, 2)));
        EventBus.getDefault().post(new GameEvent(13, 14));
        GamesTest.idle();
        View lists = main.getSupportFragmentManager().findFragmentByTag("fav_fragment_1").getView();
        // the lists' menu: its entries per session and play options open over the lists; back closes them
        for (String option : new String[]{"Entries per session", "Play options"}) {
            DialogsTest.tap(lists.findViewById(R.id.container));
            DialogsTest.tap(DialogsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option));
            assertTrue(main.topScreen().getView().isShown());
            if (option.startsWith("Play")) RoutesTest.picture(main, "fav_options");
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            GamesTest.settle();
            assertEquals(lists, main.topScreen().getView());
        }
        for (int button : new int[]{R.id.continueButton, R.id.exitButton}) {
            View play = null; // the list's review opens its games (the choice comes first), then its play
            for (int i = 0; i < 50 && (play = DialogsTest.find(lists, button == R.id.exitButton ? "\u25b6" : "\u21bb")) == null; i++) GamesTest.settle();
            DialogsTest.tap(play);
            if (button == R.id.continueButton) { // the game picked there (all are offered checked) starts
                for (String other : new String[]{"Game 2", "Game 8", "Game 12", "Game 13", "Game 14", "Game 17", "Game 18", "Game 19"}) DialogsTest.tap(DialogsTest.find(main.topScreen().getView(), other));
                DialogsTest.tap(DialogsTest.find(main.topScreen().getView(), "Done"));
            }
            wpActivity host = started(main);
            MatchFragment match = (MatchFragment) host.getCurrentFragment(); // the picked game (match), not the flash cards
            for (int i = 0; i < 2; i++) { // its two pairs
                int word = match.topInUse.get(i);
                GamesTest.tap(match.findTopCard(match.board, i));
                GamesTest.tap(match.findBottomCard(match.board, match.bottomInUse.indexOf(word)));
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            Fragment end = waitFor(host, EndGameFavoriteFragment.class);
            assertTrue(String.valueOf(end), end instanceof EndGameFavoriteFragment);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // its buttons fade in
            GamesTest.tap(end.getView().findViewById(button));
            assertTrue(host.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        }
    }

    @Test
    public void achievementsScreenWithNoAchievementDueGoesOn() throws Exception {
        wpActivity host = GamesTest.open(2);
        host.showEndScreen(37, 1, new Bundle()); // the lookup runs: no achievement is due on a clean start
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.getCurrentFragment() instanceof EndGameAchievementsFragment);
        for (int i = 0; i < 100 && host.getCurrentFragment() instanceof EndGameAchievementsFragment && !host.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertFalse(String.valueOf(host.getCurrentFragment()), host.getCurrentFragment() instanceof EndGameAchievementsFragment);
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
