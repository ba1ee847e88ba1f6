package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.res2.ResourceIds;
import app.ui.levelpicker.LessonFragment;
import app.ui.levelpicker.LevelsMainFragment;
import dashboard.DashboardCard;
import localserver.LocalServer;

/**
 * The Learn tab, the level picker and the course list, run from MainActivity as a returning user on a
 * clean install (nothing placed in the app's files: the app fetches the course data).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final int COURSE = 15;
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

    /** A returning user who chose the shipped course; MainActivity opened on the given bottom tab. */
    static MainActivity launch(int tab) {
        Context ctx = RuntimeEnvironment.getApplication();
        ResourceDownloader.instance = null; // a singleton of the process, holding the last test's app
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(COURSE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        if (tab != R.id.nav_home) c.get().bottomNavigation.setSelectedItemId(tab);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        settle();
        return main;
    }

    /** Runs the main looper, letting background loads and downloads finish (bounded). */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(0);
            try { Thread.sleep(60); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static <T extends Fragment> T fragment(androidx.fragment.app.FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    static app.dashboard2.DashboardFragment wordsDashboard(MainActivity main) {
        for (int i = 0; i < 2; i++) {
            // app.pager.AppPagerAdapter is built with the activity, so its pages live there
            for (Fragment p : main.getSupportFragmentManager().getFragments()) {
                if (p instanceof app.dashboard2.DashboardFragment && ((app.dashboard2.DashboardFragment) p).appId == 2) {
                    app.dashboard2.DashboardFragment d = (app.dashboard2.DashboardFragment) p;
                    // the topics are loaded off the main thread, then bound card by card
                    for (int k = 0; k < 20 && (d.topics.isEmpty() || !d.listContainer.isShown()); k++) settle();
                    return d;
                }
            }
            settle();
        }
        return null;
    }

    /**
     * The first topic's cards, as a user sees them: the start expands the first topic once, but a
     * load that starts again when the course data arrives shows it closed, and a tap opens it.
     */
    static ViewGroup openFirstTopic(app.dashboard2.DashboardFragment words) {
        View topic = words.listContainer.getChildAt(0);
        ViewGroup entries = topic.findViewById(ResourceIds.entriesContainer);
        if (entries == null || !entries.isShown() || entries.getChildCount() == 0) tap(topic.findViewById(ResourceIds.card));
        entries = topic.findViewById(ResourceIds.entriesContainer);
        for (int i = 0; i < 10 && (entries == null || entries.getChildCount() == 0); i++) {
            settle(); // the cards are inflated off the main thread
            entries = topic.findViewById(ResourceIds.entriesContainer);
        }
        return entries;
    }

    /**
     * A clean install: the app fetches the course's translation databases itself, then the Learn
     * tab shows the first topic's cards, and the toolbar counts the learner's flowers and bees.
     */
    @Test
    public void learnTabOfACleanInstallShowsTheCourseCardsAndTheCounters() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFlowers(ctx, 7);
        MainActivity main = launch(R.id.nav_home);
        for (String db : new String[]{"Words_15.db", "Words_16.db", "Phrases_15.db", "Phrases_16.db"}) {
            assertTrue(db + " fetched", main.getDatabasePath(db).length() > 0);
        }
        app.dashboard2.DashboardFragment words = wordsDashboard(main);
        View first = words.listContainer.getChildAt(0);
        assertEquals(words.topics.get(0).getName(),
                ((TextView) first.findViewById(R.id.topicName)).getText().toString());
        ViewGroup entries = openFirstTopic(words);
        assertTrue(entries.isShown());
        dashboard.DashboardItem topic = words.topics.get(0);
        assertEquals(topic.getCards().size(), entries.getChildCount());
        assertNotNull(find(entries, ((DashboardCard) topic.getCards().get(0)).getName()));

        TextView flowers = main.findViewById(ResourceIds.txtCommonPoints), bees = main.findViewById(ResourceIds.txtBees);
        assertTrue(flowers.isShown() && bees.isShown());
        assertEquals("7", flowers.getText().toString());
        assertEquals("0", bees.getText().toString()); // no bees before the first game
        main.bottomNavigation.setSelectedItemId(R.id.nav_settings); // the More tab has no counters
        settle();
        assertEquals(View.INVISIBLE, main.findViewById(ResourceIds.rlPoints).getVisibility());
    }

    @Test
    public void aTopicCardStartsItsGameInTheGameHostWithTheDashboardsExtras() {
        MainActivity main = launch(R.id.nav_home);
        app.dashboard2.DashboardFragment words = wordsDashboard(main);
        openFirstTopic(words);
        dashboard.DashboardItem topic = words.topics.get(0);
        DashboardCard card = null;
        for (Object o : topic.getCards()) { DashboardCard c = (DashboardCard) o; if (!c.isLocked() && c.getId() > 0) { card = c; break; } }
        assertNotNull(card);
        // the cards are inflated off the main thread
        for (int i = 0; i < 10 && find(words.listContainer.getChildAt(0), card.getName()) == null; i++) settle();
        View cardView = find(words.listContainer.getChildAt(0), card.getName());
        while (cardView.getId() != R.id.card) cardView = (View) cardView.getParent();
        tap(cardView);
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(8, game.getIntExtra("gameTypeFlag", -1));
        assertEquals(2, game.getIntExtra("reviewAppID", -1));
        assertEquals(topic.getId(), game.getIntExtra("TopicID", -1));
        assertEquals(card.getId(), game.getIntExtra("SubtopicID", -1));
        assertEquals(card.getName(), game.getStringExtra("SubtopicTitleGame"));
        assertNotNull(game.getParcelableExtra("listWordsID"));
        assertNotNull(game.getParcelableExtra("wpDashboardListData"));
    }

    /** The You tab: its pager holds the review list (today's tasks), the profile and the stats. */
    @Test
    public void youTabShowsTodaysReviewListProfileAndStats() {
        MainActivity main = launch(R.id.menu_you);
        app.review.list.DashboardFragment you = fragment(main.getSupportFragmentManager(), app.review.list.DashboardFragment.class);
        assertNotNull(you);
        assertEquals(3, you.pagerAdapter.getItemCount());
        assertNotNull(fragment(you.getChildFragmentManager(), app.review.list.YouProfileFragment.class));
        you.pagerController.getViewPager().setCurrentItem(0, false);
        settle();
        app.review.list.ReviewListFragment list = fragment(you.getChildFragmentManager(), app.review.list.ReviewListFragment.class);
        assertNotNull(list);
        assertFalse(list.items.isEmpty());
        assertEquals(list.items.size(), list.adapter.getItemCount());
        you.pagerController.getViewPager().setCurrentItem(2, false);
        settle();
        assertNotNull(fragment(you.getChildFragmentManager(), app.review.list.YouStatsFragment.class));
    }

    /** A four-tab segmented bar: each tab reports its page id and the indicator moves to it. */
    @Test
    public void fourTabSegmentedBarReportsEachTabAndMovesToIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        View root = android.view.LayoutInflater.from(ctx).inflate(R.layout.segmented_bar, null);
        app.tabs.SegmentedBar bar = new app.tabs.SegmentedBar(ctx, root, 0, "A", "B", "C", "D");
        java.util.List<Integer> reported = new java.util.ArrayList<>();
        bar.setListener(reported::add);
        for (int id : new int[]{ResourceIds.secondTab, ResourceIds.thirdTab, ResourceIds.fourthTab}) {
            root.findViewById(id).performClick();
            settle();
        }
        assertEquals(java.util.Arrays.asList(1, 2, 3), reported);
        assertEquals(3, bar.selectedIndex);
    }

    static LevelsMainFragment openLevels(MainActivity main) {
        main.openLevels(COURSE, 2, true, false);
        settle();
        return fragment(main.getSupportFragmentManager(), LevelsMainFragment.class);
    }

    static RecyclerView levelRows(RecyclerView sections, int k) {
        sections.scrollToPosition(k);
        settle();
        return sections.findViewHolderForAdapterPosition(k).itemView.findViewById(R.id.section_levels_recycler);
    }

    /**
     * The level picker shows each level's state: without a purchase the free level can be
     * downloaded and the premium ones are locked; downloading the free level through
     * ResourceDownloader makes it a downloaded level, and a locked level offers the unlock dialog.
     */
    @Test
    public void levelPickerShowsStatesDownloadsALevelAndSendsALockedOneToTheStore() {
        MainActivity main = launch(R.id.menu_you);
        LevelsMainFragment picker = openLevels(main);
        assertNotNull(picker);
        LessonFragment words = fragment(picker.getChildFragmentManager(), LessonFragment.class);
        assertEquals(2, words.type);
        RecyclerView sections = words.sectionList;
        assertTrue(sections.getAdapter().getItemCount() > 0);
        GameProgress gp = new GameProgress(main);
        int[] free = null, locked = null; // section, row
        int freeLevel = -1, freeLesson = -1;
        for (int k = 0; k < sections.getAdapter().getItemCount(); k++) {
            RecyclerView levels = levelRows(sections, k);
            app.ui.levels.LevelAdapter adapter = (app.ui.levels.LevelAdapter) levels.getAdapter();
            for (int i = 0; i < levels.getChildCount(); i++) {
                int level = ((lessons.LessonInfo.LevelItem) adapter.data.getLevels().get(i)).getId();
                int state = gp.getState(COURSE, 2, adapter.data.getId(), level, false);
                if (state == 5 && free == null) { free = new int[]{k, i}; freeLevel = level; freeLesson = adapter.data.getId(); }
                if (state == 4 && locked == null) locked = new int[]{k, i};
                assertEquals(state == 1 || state == 2 ? View.GONE : View.VISIBLE, levels.getChildAt(i).findViewById(R.id.levelLock).getVisibility());
            }
        }
        assertNotNull("a free level to download", free);
        assertNotNull("a premium level locked without a purchase", locked);

        // rows are taken again after scrolling back: the ones seen earlier may have been recycled
        // on Wi-Fi the tap downloads at once (a metered network asks first)
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        tap(levelRows(sections, free[0]).getChildAt(free[1]).findViewById(R.id.levelContainer));
        for (int i = 0; i < 20 && gp.getState(COURSE, 2, freeLesson, freeLevel, false) == 3; i++) settle();
        int after = gp.getState(COURSE, 2, freeLesson, freeLevel, false);
        assertTrue("downloaded: " + after, after == 1 || after == 2);

        tap(levelRows(sections, locked[0]).getChildAt(locked[1]).findViewById(R.id.levelContainer));
        View unlock = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.lockedLevelSecondary));
        assertNotNull(unlock);
        tap(unlock);
        assertNotNull(fragment(main.getSupportFragmentManager(), store.StorePagerFragment.class));
    }
}
