/*
 * Checks the reporting of a word end to end on Robolectric against a local server, which starts
 * once for the class and is reached through a system property holding its address. The `main`
 * helper prepares stored preferences and a connected Wi-Fi network and returns a visible
 * `MainActivity`. The test then goes from a search row's report, through the form, its confirm
 * dialog, the report list, the detail and the status history. At the end it holds the Volley queue
 * while the server is down, closes each screen, then releases the queue so the failed answer
 * arrives only after that screen is gone.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.settings.SettingsTest.idle;
import static app.settings.SettingsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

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

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.models.PurchaseHistoryItem;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import localserver.LocalServer;
import search.FavoriteSearchFragment;

/** A word reported from a search row reaches the report server and comes back in one's reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Shared by every test of the class: set in `startServer` before any test and stopped in
     * `stopServer` after all of them.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        // Port 0 asks the system for any free port, so the real port is read back with `getPort`
        // only after the start.
        server.start(0);
        // Set before any activity is built, so code that reads this property during the test sees
        // the local server's address.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 1500 times with a 20 ms sleep (about 30 s plus idling time) and runs the main
     * looper each round, so callbacks posted by background work are delivered; the final assert
     * fails with "timed out" if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A list once its window has laid it out (its rows on screen are bound). */
    private static RecyclerView laidOut(RecyclerView list) {
        // Running the queued main-looper tasks lets the pending layout pass bind the visible rows,
        // so `findViewHolderForAdapterPosition` can return a holder instead of null.
        idle();
        return list;
    }

    private static MainActivity main() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The stored state is written before the activity is built, so it is already in place when
        // `onCreate` reads it.
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).setSelected(15);
        new GameProgress(ctx).setState(AppUtils.getOrCreateStoredValue(ctx), 2, 0, 1, 2);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        // Called after `create` but before `start`, so the tab is chosen before the activity is
        // started and shown.
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        idle();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed network is set after the activity is visible; an active `NetworkInfo` and
        // capabilities on the active network both report Wi-Fi, so either style of connectivity
        // check sees a connected network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        return main;
    }

    @Test
    public void aWordReportIsSentAndComesBackInOnesReports() throws Exception {
        // The user is created before the activity exists, so the app starts with a signed-in user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reporter@example.com", "secret1");
        MainActivity main = main();
        // The search below needs this database file, so the test waits until it is present.
        waitFor(() -> main.getDatabasePath("Words_16.db").exists());

        // the word search; its first result row is reported
        FavoriteSearchFragment search = new FavoriteSearchFragment();
        search.setSearchEnabled(true);
        search.setMode(2);
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, search, "fav_search_frag").commit();
        // `allWords.get(0)` below needs at least one result, so the test waits for a non-empty
        // adapter.
        waitFor(() -> search.adapter != null && search.adapter.getItemCount() > 0);
        // what the row's report corner calls (the rows' generated layouts belong to the search part)
        search.adapter.openReportFragment((app.phrase.PhraseItem) search.allWords.get(0));
        idle();
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("rapportFragment");
        assertTrue(first instanceof ReportFragment2);

        // the word's own row opens the correction form
        tap(first.getView().findViewById(app.res2.R.id.imageOption));
        Fragment form = main.getSupportFragmentManager().findFragmentByTag("rapportItemFragment");
        assertTrue(form instanceof ReportFormFragment);
        View submit = form.getView().findViewById(app.res2.R.id.btnSubmitReport);
        // nothing typed: the form refuses and sends nothing
        Dialog before = ShadowDialog.getLatestDialog();
        tap(submit);
        // The same latest-dialog instance means the empty form opened no new dialog.
        assertSame(before, ShadowDialog.getLatestDialog());

        RecyclerView fields = laidOut(form.getView().findViewById(app.res2.R.id.suggestionRecycler));
        EditText wordField = fields.findViewHolderForAdapterPosition(0).itemView.findViewById(ResourceIds.inputField);
        wordField.setText("huisje");
        // Advancing the main looper's clock by 300 ms runs tasks that the text change scheduled
        // with a delay, before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the button lights up
        tap(submit);
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(ResourceIds.confirmButton) != null);
        // "see my reports": the form closes and the report list opens
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.confirmButton));
        // Confirming the dialog closes the form, and the first report fragment is resumed again
        // under the report list.
        assertTrue(first.isResumed());
        Fragment all = main.getSupportFragmentManager().findFragmentByTag("ReportAllFragment");
        assertTrue(all instanceof ReportAllFragment);
        waitFor(() -> ((ReportAllFragment) all).adapter != null);
        RecyclerView list = laidOut(all.getView().findViewById(ResourceIds.reportList));
        assertEquals(1, list.getAdapter().getItemCount()); // the refused entry never reached the server
        tap(((app.viewholders.LessonViewHolder) list.findViewHolderForAdapterPosition(0)).rootView);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ReportDetailFragment") != null);
        ReportDetailFragment detail = (ReportDetailFragment) main.getSupportFragmentManager()
                .findFragmentByTag("ReportDetailFragment");
        PurchaseHistoryItem shown = (PurchaseHistoryItem) detail.getArguments().getSerializable("ReportAllData");
        assertEquals("RECEIVED", shown.status);
        assertTrue(detail.getArguments().getString("reportDetail").contains("huisje"));

        // its status link opens the history: one "received" row, the steps up to it lit
        tap(detail.getView().findViewById(ResourceIds.statusLink));
        Fragment history = main.getSupportFragmentManager().findFragmentByTag("ReportStatusFragment");
        assertTrue(history instanceof ReportHistoryFragment);
        LinearLayout rows = history.getView().findViewById(app.res2.R.id.historyContainer);
        assertEquals(1, rows.getChildCount());
        assertEquals(main.getString(StringIds.report_state_in_progress), ((TextView) rows.getChildAt(0)
                .findViewById(app.res2.R.id.detailHistoryStateTxt)).getText().toString());
        assertEquals(DrawableIds.status_icon_in_progress, shadowOf(((ImageView) rows.getChildAt(0)
                .findViewById(app.res2.R.id.detailHistoryStatusIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, history.getView().findViewById(ResourceIds.statusStep4).getAlpha(), 0);
        assertEquals(0.3f, history.getView().findViewById(ResourceIds.statusStep5).getAlpha(), 0);
        // the server goes away; a pull, then back, and the failed answer comes once the screen is
        // gone: it must not crash (the history first, then the detail)
        server.stop();
        // The listener counts every finished request, failed or not. Stopping the queue holds the
        // refresh's request, so its answer can only come after the screen is closed.
        RequestQueue queue = network.RequestManager.getQueue(main);
        AtomicInteger answered = new AtomicInteger();
        queue.addRequestFinishedListener(r -> answered.incrementAndGet());
        queue.stop();
        pull(history.getView().findViewById(app.res2.R.id.reportRefreshLayout));
        // back closes the history and leaves the detail
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // A null context means the history fragment is detached by the time the queue is
        // restarted.
        assertTrue(history.getContext() == null);
        assertTrue(detail.isAdded());
        queue.start();
        // Exactly one held request finishes: the history's refresh, now failing against the
        // stopped server.
        waitFor(() -> answered.get() == 1);

        // Same steps for the detail screen, so the counter must reach 2.
        queue.stop();
        pull(detail.getView().findViewById(ResourceIds.swipeRefresh));
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(detail.getContext() == null);
        queue.start();
        waitFor(() -> answered.get() == 2);
    }

    /** What a pull on the refresh layout calls. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads the private `mListener` field by reflection, so the refresh listener runs without
        // a touch gesture. If the library renames this field, the call throws
        // `NoSuchFieldException`.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
