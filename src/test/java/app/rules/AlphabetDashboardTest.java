package app.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.ResourceDownloader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.adapters.RulesAdapter;
import app.alphabet.VowelConsonantFragment;
import app.billing.CompletedCourses;
import app.dashboard2.DashboardFragment;
import app.model.LearningItem;
import app.res2.ResourceIds;
import app.res2.ViewIds;
import app.settings.SettingsTest;
import app.storage.AlphabetDatabase;
import app.storage.UserDataDatabase;
import dashboard.DashboardCard;
import dashboard.DashboardItem;
import hint.HandHintView;
import localserver.LocalServer;
import rules.RulesVocabularyFragment;

/**
 * The alphabet tab of the Learn dashboard, as a returning learner of the shipped course sees it on a
 * clean install:
 * the letters topic, then the rules topic whose list opens with the tutorial card (-145).
 */
@RunWith(RobolectricTestRunner.class)
public class AlphabetDashboardTest {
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

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
    }

    /** Taps a topic's card, then the view of its k-th entry found by id. */
    private static void openEntry(View topic, int k, int id) {
        SettingsTest.tap(topic.findViewById(ResourceIds.card));
        settle();
        ViewGroup entries = topic.findViewById(ResourceIds.entriesContainer);
        for (int i = 0; i < 20 && entries.getChildCount() <= k; i++) settle(); // the entries are inflated off the main thread
        SettingsTest.tap(entries.getChildAt(k).findViewById(id));
    }

    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    /** A returning learner of course 15 on the alphabet tab, all its topics shown. */
    private DashboardFragment openAlphabetTab() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AlphabetDatabase.releaseInstance(); // the process's singletons outlive each test's app
        ResourceDownloader.instance = null;
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        main = (mainController = Robolectric.buildActivity(MainActivity.class)).setup().get();
        settle();
        // The start fetched the course's alphabet (nothing was placed in the app's files).
        assertTrue(ctx.getDatabasePath("FEL_Alphabet_Android_15.db").length() > 0);
        // The alphabet is the first course tab.
        main.findViewById(R.id.mLayoutFirstTab).performClick();
        DashboardFragment abc = null;
        for (int i = 0; i < 20 && (abc == null || abc.listContainer.getChildCount() < 2); i++) {
            settle();
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof DashboardFragment && ((DashboardFragment) f).appId == 1) abc = (DashboardFragment) f;
        }
        return abc;
    }

    @Test
    public void letterTopicOpensItsLetterQuiz_rulesTutorialCardOpensTheRules() throws Exception {
        DashboardFragment abc = openAlphabetTab();
        // The letters topic, then the rules.
        assertEquals(2, abc.listContainer.getChildCount());
        assertEquals(30, abc.topics.get(0).getId());
        DashboardItem rules = abc.topics.get(1);
        assertTrue(rules.isRules());

        // The letters topic's first card: that letter's quiz.
        openEntry(abc.listContainer.getChildAt(0), 0, ResourceIds.card);
        Intent quiz = shadowOf(main).getNextStartedActivity();
        assertEquals(AbcActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals(300, quiz.getIntExtra("SubtopicID", -1));
        AbcActivity letter = Robolectric.buildActivity(AbcActivity.class, quiz).setup().get();
        assertEquals("a", ((VowelConsonantFragment) letter.getCurrentFragment()).session.getCurrentItem().getText());

        // The rules list: the tutorial card, then a lesson a letter (A..L).
        openEntry(abc.listContainer.getChildAt(1), 0, ResourceIds.tutorialName);
        assertEquals(-145, ((DashboardCard) rules.getCards().get(0)).getId());
        assertEquals(13, rules.getCards().size());
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("tutorialAlphabet", false));
        assertEquals(2, tutorial.getIntExtra("TopicID", -1));
        assertEquals(10, tutorial.getIntExtra("SubtopicID", -1));
        RulesActivity host = Robolectric.buildActivity(RulesActivity.class, tutorial).setup().get();
        RulesVocabularyFragment pager = (RulesVocabularyFragment) host.getCurrentFragment();
        for (int i = 0; i < 100 && pager.learningList.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A vowel and a consonant page, then one word of each rule found by its condition.
        ArrayList<String> pages = new ArrayList<>();
        for (Object page : pager.learningList) pages.add(((LearningItem) page).getChapterType() + " " + ((LearningItem) page).getKey());
        assertEquals(Arrays.asList("119 ", "119 ", "101 ij,diphthong", "101 d,begin"), pages);
        assertTrue(((ViewGroup) host.findViewById(android.R.id.content)).findViewWithTag(10001) != null);
    }

    /** The phone turned sideways as the rules tutorial opens: its word pages still come. */
    @Test
    public void rulesTutorialTurnedSidewaysAtItsStart_stillGetsItsWordPages() throws Exception {
        DashboardFragment abc = openAlphabetTab();
        openEntry(abc.listContainer.getChildAt(1), 0, ResourceIds.tutorialName);
        ActivityController<RulesActivity> host = Robolectric.buildActivity(RulesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        host.recreate();
        RulesVocabularyFragment pager = (RulesVocabularyFragment) host.get().getCurrentFragment();
        for (int i = 0; i < 50 && pager.pager.getAdapter().getItemCount() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The vowel and consonant pages, then a word page of each rule.
        assertEquals(4, pager.pager.getAdapter().getItemCount());
    }

    /**
     * The letter's quiz from its card: a wrong tap is counted, the hint's hand points at the
     * right answer, and the right answer is saved with the letter's topic when the quiz ends.
     */
    @Test
    public void letterQuizCountsAWrongTap_hintPointsAtTheAnswer_savesTheLetter() throws Exception {
        DashboardFragment abc = openAlphabetTab();
        openEntry(abc.listContainer.getChildAt(0), 0, ResourceIds.card);
        AbcActivity letter = Robolectric.buildActivity(AbcActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        View page = letter.getCurrentFragment().getView();
        View right = page.findViewWithTag("alphabet_correct_btn");
        View wrong = page.findViewById(right.getId() == ViewIds.vowel_button ? ViewIds.consonant_button : ViewIds.vowel_button);
        GamesTest.tap(wrong);
        assertEquals(1, letter.wrongAnswers);
        GamesTest.tap(page.findViewById(ViewIds.hint_button));
        settle();
        HandHintView hand = (HandHintView) ((ViewGroup) letter.findViewById(android.R.id.content)).findViewWithTag("hand_parent_view");
        assertNotNull("the hint's hand", hand);
        int[] at = new int[2], target = new int[2];
        hand.getLocationOnScreen(at);
        right.getLocationOnScreen(target);
        assertTrue("the hand is over the right answer", at[1] < target[1] + right.getHeight() && at[1] + hand.getHeight() > target[1]);
        GamesTest.tap(right);
        assertTrue(letter.isFinishing());
        Cursor c = UserDataDatabase.getInstance(letter).rawQuery("Select WordID, TopicID, GameID, LastType from alphabetWordsState");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(300, c.getInt(0));
        assertEquals(30, c.getInt(1));
        assertEquals(4, c.getInt(2));
        assertEquals(1, c.getInt(3));
        c.close();
    }

    /**
     * A letter answered right fills its card when the learner is back on the dashboard; answered
     * again from its card, it keeps one row of its state.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public void letterAnsweredRightFillsItsCard_answeredAgainKeepsOneRow() throws Exception {
        DashboardFragment abc = openAlphabetTab();
        openEntry(abc.listContainer.getChildAt(0), 0, ResourceIds.card);
        for (int round = 0; round < 2; round++) {
            Intent quiz = shadowOf(main).getNextStartedActivity();
            mainController.pause().stop();
            AbcActivity letter = Robolectric.buildActivity(AbcActivity.class, quiz).setup().get();
            settle();
            GamesTest.tap(letter.getCurrentFragment().getView().findViewWithTag("alphabet_correct_btn"));
            assertTrue(letter.isFinishing());
            mainController.restart().resume();
            settle();
            // back on the Learn page, on its alphabet tab
            main.findViewById(R.id.mLayoutFirstTab).performClick();
            settle();
            ViewGroup entries = abc.listContainer.getChildAt(0).findViewById(ResourceIds.entriesContainer);
            ProgressBar card = entries.getChildAt(0).findViewById(ResourceIds.letterProgress);
            assertTrue(card.isShown());
            assertEquals("the letter's card is full", 1000, card.getProgress());
            ProgressBar topic = abc.listContainer.getChildAt(0).findViewById(ResourceIds.letterProgress);
            assertEquals("one of the topic's 12 letters", 1000 / 12, topic.getProgress());
            if (round == 0) {
                RoutesTest.picture(main, "letter_card_learned");
                SettingsTest.tap(entries.getChildAt(0).findViewById(ResourceIds.card));
            }
        }
        Cursor c = UserDataDatabase.getInstance(main).rawQuery("Select count() from alphabetWordsState");
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void aRulesLessonOfFourRulesGetsWordPagesForEachRule() {
        // 1 to 3 rules give 5 to 2 words a rule, 5 and more 1: four rules get 1 or 2, never none
        for (int i = 0; i < 50; i++) assertTrue(new RulesVocabularyFragment().randomSlot(4) >= 1);
    }

    @Test
    public void rulesLessonCardShowsItsRuleAndWord() throws Exception {
        DashboardFragment abc = openAlphabetTab();
        // The rules list's third card: the lesson of letter B (tutorial, A, B, ...).
        openEntry(abc.listContainer.getChildAt(1), 2, ResourceIds.card);
        Intent lesson = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(11, lesson.getIntExtra("SubtopicID", -1));
        RulesActivity host = Robolectric.buildActivity(RulesActivity.class, lesson).setup().get();
        assertTrue(!host.isFinishing());
        RulesVocabularyFragment pager = (RulesVocabularyFragment) host.getCurrentFragment();
        // The lesson's rule "b" and its example word "boek".
        LearningItem first = (LearningItem) pager.learningList.get(0);
        assertEquals("b", first.getKey());
        assertEquals(101, first.getChapterType());
        assertEquals("boek", first.getLessonItem().getWord());
        assertEquals(401, first.getLessonItem().getWordId());
        // on the first run (tutorial scene 2 is on by default) the pager's tutorial overlay comes up
        settle();
        assertNotNull(((ViewGroup) host.findViewById(android.R.id.content)).findViewWithTag(10001));
    }

    @Test
    public void rulesLessonPagesThroughToItsExceptionWordsPage() throws Exception {
        DashboardFragment abc = openAlphabetTab();
        openEntry(abc.listContainer.getChildAt(1), 2, ResourceIds.card);
        RulesActivity host = Robolectric.buildActivity(RulesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RulesVocabularyFragment pager = (RulesVocabularyFragment) host.getCurrentFragment();
        ArrayList<?> pages = pager.learningList;
        // The loader's last page (120) lists the rule's exception words.
        for (int i = 0; i < 100 && (pages.isEmpty() || ((LearningItem) pages.get(pages.size() - 1)).getChapterType() != 120); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View next = host.findViewById(R.id.rules_right_arrow_layout);
        for (int i = 0; i < 40 && pager.currentPosition < pages.size() - 1; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        }
        // The arrows page to it; the next visit goes on after the last word shown (order id 2).
        assertEquals(120, ((LearningItem) pages.get(pager.currentPosition)).getChapterType());
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) pager.pager.getChildAt(0);
        RulesAdapter.PageHolder page = (RulesAdapter.PageHolder) list.findViewHolderForAdapterPosition(pager.currentPosition);
        assertEquals("bal\nbed", page.text.getText().toString());
        assertEquals(2, AppPreferences.getExceptOrderId(host, 201));
        assertEquals(View.INVISIBLE, next.getVisibility());
    }
}
