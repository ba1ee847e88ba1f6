/*
 * Drives the app's main activity under Robolectric to check favourite lists: dragging reorders
 * folders and words, a word removed and added again is kept once after an answer, sharing a list
 * returns a link from a local HTTP server, and a signed-in learner can open the daily challenge
 * from the review list. The local server starts once for the whole class on a port it picks, and
 * that address goes into the app.server.base property before any test builds an activity. Each
 * test then builds the activity through main, and the @After hook closes the storage singletons
 * and signs out, so the next test starts from fresh state.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.adapter.LessonAdapter;
import app.billing.CompletedCourses;
import app.course.CourseContentManager;
import app.report.ui.FavoriteAdapter;
import localserver.LocalServer;
import model.FavoriteItem;

/** Favourite lists reordered and shared, and the daily challenge opened from the review list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Shared by all four tests; the share test reads its port again to match the link it expects.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // Set before any activity exists; the share test's assertion expects links under this same
        // host and port.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a new app process: the app's singletons go with the old one's files. */
    @After
    public void closeSingletons() {
        // The databases close first, then the downloader's static instance is dropped, and the
        // last step signs out so no account carries into the next test's start.
        app.storage.WordsDatabase.closeInstance();
        app.storage.PhrasesDatabase.releaseInstance();
        app.storage.UserDataDatabase.closeAll();
        com.norvotix.utils.ResourceDownloader.instance = null;
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Marks first start-up as done and selects course 15 before the activity exists. The tab is
     * selected after create but before start, so the first tab shown is the requested one. The
     * final idle runs the queued main-thread work, so the tab is built by the time this returns.
     */
    private static MainActivity main(int tab) {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        c.get().selectTab(tab);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Reads a list's children back from storage in stored order. Entries of type 1 (the folders in
     * these tests) map to their names and all others map to their ids, so one assertion can check
     * a mixed order such as [Pots, Pans, 101, 102].
     */
    private static List<Object> order(CourseContentManager m, FavoriteItem list) {
        List<Object> out = new ArrayList<>();
        for (Object o : m.loadChildren(list.getTableName(), list.getItemId())) {
            FavoriteItem f = (FavoriteItem) o;
            out.add(f.getTypeId() == 1 ? f.getName() : (Object) f.getItemId());
        }
        return out;
    }

    /** Dragging in edit mode (FavoriteAdapter.onItemMove) swaps folders, and words, in the list. */
    @Test
    public void draggingReordersFoldersAndItemsOfAList() {
        MainActivity main = main(R.id.nav_settings);
        CourseContentManager m = new CourseContentManager(main, AppUtils.getOrCreateStoredValue(main));
        // A top-level list has a null parent table and parent id 0.
        FavoriteItem list = m.addFolderItem(null, 0, "Kitchen");
        m.addFolderItem(list.getTableName(), list.getItemId(), "Pots");
        m.addFolderItem(list.getTableName(), list.getItemId(), "Pans");
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(101);
        ids.add(102);
        // Type 2 adds the ids as words, and they are stored after the two folders added above.
        m.addItems(list.getTableName(), list.getItemId(), 2, ids);
        assertEquals(List.of("Pots", "Pans", 101, 102), order(m, list));

        // The adapter works on the list's loaded children, so they are attached before the adapter
        // is built.
        list.setChildren(m.loadChildren(list.getTableName(), list.getItemId()));
        FavoriteAdapter adapter = new FavoriteAdapter(main, list, null);
        // Each move swaps two adjacent positions: 0 and 1 swap the folders, and 2 and 3 swap words
        // 101 and 102. The order read back from storage, rather than from the adapter, shows that
        // the swaps were saved.
        adapter.onItemMove(0, 1);
        adapter.onItemMove(2, 3);
        assertEquals(List.of("Pans", "Pots", 102, 101), order(m, list));
    }

    /** A word removed from a list and added again is answered: the list still holds it once. */
    @Test
    public void wordRemovedAndAddedAgainIsListedOnceAfterAnAnswer() {
        MainActivity main = main(R.id.nav_settings);
        CourseContentManager m = new CourseContentManager(main, AppUtils.getOrCreateStoredValue(main));
        FavoriteItem list = m.addFolderItem(null, 0, "Kitchen");
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(101);
        m.addItems(list.getTableName(), list.getItemId(), 2, ids);
        // Deletes the list's only child, word 101, as read back from storage.
        m.deleteItem(list.getItemId(), (FavoriteItem) m.loadChildren(list.getTableName(), list.getItemId()).get(0));
        m.addItems(list.getTableName(), list.getItemId(), 2, ids);
        // Records an answer for word 101 in this list. The assertion then checks that the answer
        // did not bring back a second row for the re-added word.
        m.recordAnswer(list.getTableName(), 2, list.getItemId(), 101, true);
        assertEquals(List.of(101), order(m, list));
    }

    /** Sharing a list asks the link service for a link and offers it in a share chooser. */
    @Test
    public void sharingAListOffersItsLinkInAChooser() throws Exception {
        MainActivity main = main(R.id.nav_settings);
        CourseContentManager m = new CourseContentManager(main, AppUtils.getOrCreateStoredValue(main));
        FavoriteItem list = m.addFolderItem(null, 0, "Kitchen");
        // The list is shared by its table name with the favourites prefix removed.
        m.shareItem(AppUtils.stripFavoritePrefix(list.getTableName()));
        Intent chooser = null;
        // The link arrives asynchronously, so the loop tries up to 500 rounds. A round that finds
        // no started activity sleeps 20 ms and drains the main looper. Activities started without
        // the chooser action are skipped at once, without waiting.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
            else if (next == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        }
        assertNotNull("share chooser", chooser);
        // The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent's
        // EXTRA_TEXT carries the link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("http://127.0.0.1:" + server.getPort() + "/deeplink.example/"));
    }

    /**
     * Depth-first search over a fragment manager and its children that returns the first fragment
     * of the class, or null. It descends only into added fragments, because
     * getChildFragmentManager throws for a fragment that is not attached to a host.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    /**
     * A signed-in learner's review list has the challenge entry; before any start it opens the
     * challenge, which shows today's word from the month the word service published (the word's
     * text comes from the course database the start fetched).
     */
    @Test
    public void challengeEntryOfTheReviewListOpensTheDailyChallenge() throws Exception {
        // an account signed in on an earlier start (signing in here recreates the activity)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        // The activity starts with the account already signed in, which is the state this test
        // needs.
        MainActivity main = main(R.id.nav_settings);
        assertTrue(main.isUserSignedIn());
        main.selectTab(R.id.menu_you);
        // a signed-in start syncs, then selects the tab again (refreshStatus): wait for a settled tab
        for (int i = 0, same = 0; i < 40 && same < 3; i++) {
            Fragment tab = main.tabFragment;
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // A tab poll counts as settled when the tab fragment is the same object as 300 ms
            // earlier. Three settled polls in a row end the wait, and so does reaching 40 polls.
            same = tab == main.tabFragment ? same + 1 : 0;
        }
        app.review.list.DashboardFragment you = (app.review.list.DashboardFragment) main.tabFragment;
        // Page 0 of the dashboard's pager holds the review list.
        you.pagerController.getViewPager().setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        app.review.list.ReviewListFragment tasks = find(you.getChildFragmentManager(), app.review.list.ReviewListFragment.class);
        // k ends at the first item of type 6, the challenge entry, which must also be unlocked.
        int k = 0;
        while (tasks.items.get(k).type != 6) k++;
        assertTrue(!tasks.items.get(k).locked);
        RecyclerView rows = tasks.getView().findViewById(R.id.reviewList);
        // Scrolling to k binds that row, so findViewHolderForAdapterPosition returns a holder
        // instead of null.
        rows.scrollToPosition(k);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View entry = ((LessonAdapter.LessonViewHolder) rows.findViewHolderForAdapterPosition(k)).container;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at (1, 1) inside the row's container act as a
        // tap, so the container's own click handling runs.
        entry.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        entry.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The challenge opens as a fragment tagged ChallengeDialog in the activity's manager.
        Fragment challenge = main.getSupportFragmentManager().findFragmentByTag("ChallengeDialog");
        assertNotNull(challenge);
        // Waits up to 20 rounds of 100 ms for the challenge's enter label to appear anywhere in
        // its view tree.
        for (int i = 0; i < 20 && !shows(challenge.getView(), main.getString(R.string.challenge_enter)); i++) {
            Thread.sleep(100); // the month is stored off the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shows(challenge.getView(), main.getString(R.string.challenge_enter)));
    }

    /**
     * Searches a view tree recursively for a TextView whose text equals the given string.
     * contentEquals compares against any CharSequence, so spanned text matches as well.
     */
    private static boolean shows(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
