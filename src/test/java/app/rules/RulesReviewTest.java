package app.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.EndGameTest;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.billing.CompletedCourses;
import app.model.WordItem2;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.res2.ViewIds;
import app.review.ReviewFragment;
import app.rules.listenfill.ListenFillWordFragment;
import app.rules.listenfill.RulesEndGameFragment;
import app.settings.SettingsTest;
import app.storage.UserDataDatabase;
import app.wordlists.WordGroup;
import events.GameEvent;
import localserver.LocalServer;

/**
 * The review of rule topics (the review's words option: RulesActivity with "TopicsID"): the
 * listen-and-fill words of the topic's rules, one by one, then the rules end screen with the
 * session's right and shown words.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesReviewTest {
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

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UserDataDatabase.closeAll();
        new CompletedCourses(ctx).setSelected(15);
        // A returning learner's start, which fetches the course's alphabet.
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the first chip that is (or is not) the word's answer, as a finger does. */
    private static void tapChip(ListenFillWordFragment fill, boolean right) {
        RecyclerView chips = fill.getView().findViewById(ViewIds.chipsRecycler);
        for (int p = 0; p < fill.wordItems.size(); p++) {
            if ((((WordItem2) fill.wordItems.get(p)).getWordId() == fill.wordId) == right) {
                chips.findViewHolderForAdapterPosition(p).itemView.performClick();
                idle(50);
                return;
            }
        }
        throw new AssertionError("no " + (right ? "right" : "wrong") + " chip among " + fill.wordItems.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listenFill_wrongChipThenRight_checkShowsTheNext_endScreenListsBoth() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The review setup of the alphabet's topics (opened as their review's notification opens
        // it) lists the topics with progress in all their subtopics, and a clean install has
        // none: the review of topic D (13) starts as its start button starts it.
        EventBus.getDefault().post(new GameEvent(13, 2));
        idle(100);
        ((ReviewFragment) main.getSupportFragmentManager().findFragmentByTag("review_fragment")).launchReview(main, 1, 2, 4, new String[]{"13"});
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RulesActivity.class.getName(), intent.getComponent().getClassName());
        RulesActivity host = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        idle(1100);
        assertEquals(2, host.practiceItems.size());

        // "dak": a wrong chip flashes and records nothing; the right one records the word.
        ListenFillWordFragment fill = (ListenFillWordFragment) host.getCurrentFragment();
        assertEquals(403, fill.wordId);
        assertTrue(fill.wordItems.size() >= 2);
        tapChip(fill, false);
        assertTrue(host.wordStates.isEmpty());
        tapChip(fill, true);
        assertEquals(1, host.wordStates.size());
        assertTrue(host.wordStates.get(0).isCorrect());

        // "deur": the check button shows the answer, kept as a wrong one.
        idle(1600);
        fill = (ListenFillWordFragment) host.getCurrentFragment();
        assertEquals(412, fill.wordId);
        SettingsTest.tap(fill.getView().findViewById(ViewIds.checkButton));
        assertEquals(2, host.wordStates.size());
        assertFalse(host.wordStates.get(1).isCorrect());

        idle(1600);
        RulesEndGameFragment end = (RulesEndGameFragment) host.getCurrentFragment();
        assertEquals(1, end.correctList.size());
        assertEquals(1, end.wrongList.size());
        WordGroup right = end.correctList.get(0), wrong = end.wrongList.get(0);
        assertEquals("d", right.getTitle());
        assertEquals("dak", right.getWords().get(0).getText());
        assertEquals("deur", wrong.getWords().get(0).getText());
        assertEquals("1", ((TextView) end.getView().findViewById(ResourceIds.positive_text)).getText().toString());
        assertEquals("1", ((TextView) end.getView().findViewById(ResourceIds.negative_text)).getText().toString());
        // As the screen reveals, the row fills two of its three stars (a right and a shown word).
        idle(3000);
        View stars = end.getView().findViewById(ResourceIds.star_progress);
        assertEquals(3, EndGameTest.starsDrawn(stars, false));
        assertEquals(2, EndGameTest.starsDrawn(stars, true));
        // Upright each count opens its list, and the other count stays in view to switch lists.
        RecyclerView words = end.getView().findViewById(ResourceIds.word_list);
        TextView title = end.getView().findViewById(ResourceIds.word_list_title);
        SettingsTest.tap(end.getView().findViewById(ResourceIds.positive_button));
        idle(1000);
        EndGameTest.assertCountShown(end.getView().findViewById(ResourceIds.negative_button));
        assertTrue(words.isShown() && words.getChildCount() == 1);
        assertEquals(host.getString(StringIds.correct_words_title), title.getText().toString());
        SettingsTest.tap(end.getView().findViewById(ResourceIds.negative_button));
        idle(1000);
        EndGameTest.assertCountShown(end.getView().findViewById(ResourceIds.positive_button));
        assertTrue(words.isShown() && words.getChildCount() == 1);
        assertEquals(host.getString(StringIds.wrong_words_title), title.getText().toString());

        // Kept for the next review: topic, rule and result of each word.
        Cursor c = UserDataDatabase.getInstance(ctx).rawQuery("Select WordID, TopicID, FormulaID, LastType from alphabetWordsState order by WordID");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(403, c.getInt(0));
        assertEquals(13, c.getInt(1));
        assertEquals(203, c.getInt(2));
        assertEquals(1, c.getInt(3));
        c.moveToNext();
        assertEquals(2, c.getInt(3));
        c.close();

        // Continue, once the achievement lookup is done, ends the session.
        for (int i = 0; i < 200 && end.buttonMode != 2; i++) Thread.sleep(10);
        idle(100);
        SettingsTest.tap(end.getView().findViewById(ResourceIds.continue_button));
        idle(500);
        assertTrue(host.isFinishing() || host.getCurrentFragment() != end);
    }
}
