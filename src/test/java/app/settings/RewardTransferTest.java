/*
 * Robolectric tests of the More hub's reward transfer screen, run against a local server that is
 * started once for the class and whose address is handed over through a system property. Each test
 * calls openTransfer, which signs a new email user in, seeds that account's realtime-database node
 * with 40 flowers and the optional Dutch answers, may then drop the network, and opens screen 24.
 * The tests pick a row, tap the transfer button, and then check local preferences, the progress
 * database, the row's rank and description, and the cloud amount that cloudAmount reads back. A
 * test must set oldDutchAnswers before calling openTransfer, because that call writes it.
 */
package app.settings;

import static app.settings.SettingsTest.idle;
import static app.settings.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import adapters.PhraseAdapter;
import app.billing.CompletedCourses;
import app.billing.RewardsManager;
import app.model.Task2;
import app.progress.ProgressJobsTest;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.storage.UserDataDatabase;
import localserver.LocalServer;

/** The reward transfer screen (More hub row 24): flowers waiting in the old account are claimed. */
@RunWith(RobolectricTestRunner.class)
public class RewardTransferTest {
    /**
     * Shared by every test in the class; the URL is built from getPort(), not from the argument
     * given to start.
     */
    private static LocalServer server;
    private MainActivity main;
    /**
     * The old account's flowers node; openTransfer sets it and cloudAmount reads through it, so it
     * stays null until openTransfer has run.
     */
    private DatabaseReference flowers;
    /** Answers the old account holds for the Dutch course (activity/v_1/Phrases_Dutch/answers), if any. */
    private Map<String, Object> oldDutchAnswers;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // The property is set before any activity is built, so the app sees the local server's
        // address from its first start.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Runs after each test, so every test's app and background work end before the next test
        // builds a new MainActivity.
        ProgressJobsTest.closeApp();
    }

    /** A signed-in learner whose old account holds 40 flowers opens the screen from the More hub. */
    private Fragment openTransfer(boolean online) throws InterruptedException {
        // First start-up is switched off and course 15 is selected before the activity exists, so
        // the activity comes up directly as a learner of that course.
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        // The settings tab is chosen between create and start, so the activity is first shown on
        // the More hub.
        c.get().selectTab(R.id.nav_settings);
        main = c.start().postCreate(null).resume().visible().get();
        idle();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is faked twice, through the older NetworkInfo and through
        // NetworkCapabilities for the active network, so code reading either one sees a connected
        // Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        // The account is created and then signed out again, so that the sign-in goes through the
        // app's own email form below.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rewards@example.com", "secret12");
        FirebaseAuth.getInstance().signOut();
        main.signInWithEmailForm(1, "rewards@example.com", "secret12");
        // Polls up to 800 times with a 25 ms sleep (about 20 s plus the idles) until a user is
        // signed in and the consent prompt is due; the loop ends silently on timeout.
        for (int i = 0; i < 800 && !(FirebaseAuth.getInstance().getCurrentUser() != null && AppUtils.needsConsentPrompt(main)); i++) {
            idle();
            Thread.sleep(25);
        }
        // The old account lives under v_1/ followed by the user id the app derives from the
        // signed-in user.
        DatabaseReference old = FirebaseDatabase.getInstance("https://realtime-db.example").getReference("v_1")
                .child(AppUtils.getUserId(main, FirebaseAuth.getInstance().getCurrentUser()));
        flowers = old.child("earnings/v_1/flowers");
        flowers.setValue(Collections.singletonMap("amount", 40));
        // When a test leaves oldDutchAnswers null, this write clears the node, so the old account
        // then holds no Dutch answers.
        old.child("activity/v_1/Phrases_Dutch/answers").setValue(oldDutchAnswers);
        // The network is dropped only after the seeding, so the old account still holds its 40
        // flowers while the app sees itself offline.
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);

        main.selectTab(R.id.nav_settings);
        idle();
        // Row 24 of rvList2 opens the transfer screen, and screen(main, 24) finds it after the 500
        // ms that let the opening settle.
        SettingsJobsTest.tapRow(main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment"), ResourceIds.rvList2, 24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return SettingsJobsTest.screen(main, 24);
    }

    /**
     * Reads the old account's flower amount once. The one-element array lets the anonymous
     * listener hand its value out, and idle() lets the callback run. If the listener has not fired
     * or was cancelled, the result is the string "null".
     */
    private Object cloudAmount() {
        Object[] out = {null};
        flowers.child("amount").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return String.valueOf(out[0]);
    }

    @Test
    public void theOldAccountsFlowersAreClaimedIntoThisOne() throws Exception {
        Fragment screen = openTransfer(true);
        RecyclerView list = screen.getView().findViewById(ResourceIds.rewardsList);
        idle();
        PhraseAdapter rows = (PhraseAdapter) list.getAdapter();
        // Before any transfer, row 0 (the flowers) has total 2 and rank 0; the second test shows
        // the same rank 0 for a row not yet transferred.
        assertEquals(2, rows.getItems().get(0).getTotal());
        assertEquals(0, rows.getItems().get(0).getRank());
        // Taken as a baseline, so the check below holds whatever flowers the new account already
        // had; for example, 10 before must be 50 after.
        int before = AppPreferences.getFlowers(main);

        // the flowers row is picked, then the transfer button
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        tap(screen.getView().findViewById(ResourceIds.transferButton));
        // Two seconds of main-looper time let the transfer, its database write and its dialog
        // finish before the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(before + 40, AppPreferences.getFlowers(main));
        // The old account's amount is reset to 0 once its 40 flowers have moved to this install.
        assertEquals("0", cloudAmount());
        Task2 done = rows.getItems().get(0);
        // Rank 3 marks the row as transferred; the same value is the reward state that the course
        // test reads from the database.
        assertEquals(3, done.getRank());
        assertEquals(main.getString(StringIds.flowersTransferred, "40"), done.getDescription());
        TextView title = ShadowDialog.getLatestDialog().findViewById(ResourceIds.title);
        assertEquals(main.getString(StringIds.flowersClaimedTitle), title.getText().toString());
    }

    @Test
    public void anOldCoursesAnswersArriveInTheLocalProgressAndTheRowIsDone() throws Exception {
        // phrase 1, right in game 302 ("<phrase>_<game - 300>"), answered a day ago in the old account
        oldDutchAnswers = Collections.singletonMap("1_2",
                Map.of("time", System.currentTimeMillis() - 86400000L, "value", 1));
        Fragment screen = openTransfer(true);
        RecyclerView list = screen.getView().findViewById(ResourceIds.rewardsList);
        idle();
        PhraseAdapter rows = (PhraseAdapter) list.getAdapter();
        // Row 1 is the Dutch course (id 15), with a total of 1 for its single seeded answer.
        Task2 course = rows.getItems().get(1);
        assertEquals(15, course.getId());
        assertEquals(1, course.getTotal());
        assertEquals(0, course.getRank());

        // the course row is picked, then the transfer button; the sync runs on background tasks
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        tap(screen.getView().findViewById(ResourceIds.transferButton));
        // The course sync runs off the main thread, so idling the looper is not enough; the test
        // polls for up to about 20 s until the row reaches rank 3.
        for (int i = 0; i < 800 && rows.getItems().get(1).getRank() != 3; i++) {
            idle();
            Thread.sleep(25);
        }

        assertEquals(3, rows.getItems().get(1).getRank());
        assertEquals(main.getString(StringIds.courseTransferred), rows.getItems().get(1).getDescription());
        // The transfer is also recorded in the user database as reward state 3 for course 15.
        assertEquals(3, new RewardsManager().getRewardState(UserDataDatabase.getInstance(main), 15));
        Cursor c = UserDataDatabase.getInstance(main).rawQuery("Select gamesBestAnswerStatus from progressPhrases where languageID = 15 and p_WP_ID = 1");
        assertTrue(c.moveToFirst());
        // The AND keeps only the bits of getGameFlag(3, 302), so this passes whatever bits other
        // games have set in the same row.
        assertEquals(AppUtils.getGameFlag(3, 302), c.getInt(0) & AppUtils.getGameFlag(3, 302));
        c.close();
        assertEquals("40", cloudAmount()); // the unpicked flowers stay in the old account
    }

    /** While another sync holds the app's sync lock, the transfer's sync does not run beside it. */
    @Test
    public void aTransferStartedDuringAnotherSyncLeavesItTheLock() throws Exception {
        oldDutchAnswers = Collections.singletonMap("1_2", Map.of("time", System.currentTimeMillis() - 86400000L, "value", 1));
        Fragment screen = openTransfer(true);
        RecyclerView list = screen.getView().findViewById(ResourceIds.rewardsList);
        idle();
        PhraseAdapter rows = (PhraseAdapter) list.getAdapter();
        com.norvotix.activities.Application app = (com.norvotix.activities.Application) main.getApplication();
        // Sign-in starts a sync of its own; the test waits for it to release the lock so that the
        // lock taken below is the only one held.
        for (int i = 0; i < 800 && app.isSyncLocked(); i++) { // the sign-in's own sync ends
            idle();
            Thread.sleep(25);
        }
        app.lockSync(); // another sync is running

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        tap(screen.getView().findViewById(ResourceIds.transferButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The lock is still held afterwards, so the transfer neither took it over nor released it.
        assertTrue(app.isSyncLocked());
        assertNotEquals(3, rows.getItems().get(1).getRank()); // cancelled: the course waits to be transferred again
    }

    @Test
    public void offlineTheScreenSaysSoAndTheFlowersStayInTheOldAccount() throws Exception {
        Fragment screen = openTransfer(false);
        // When the screen opens offline it shows a dialog with the offline title, hides the
        // rewards card and leaves the list empty.
        TextView title = ShadowDialog.getLatestDialog().findViewById(ResourceIds.messageTitleText);
        assertEquals(main.getString(StringIds.offlineTitle), title.getText().toString());
        assertEquals(View.GONE, screen.getView().findViewById(ResourceIds.rewardsCard).getVisibility());
        assertTrue(((RecyclerView) screen.getView().findViewById(ResourceIds.rewardsList)).getAdapter().getItemCount() == 0);
        // The cloud amount is read back after the screen opens and is still the 40 seeded flowers.
        assertEquals("40", cloudAmount());
    }
}
