/*
 * Starts MainActivity or a game host against a local server and walks four screens. On each screen
 * it checks that views are shown, have a size and fit inside the window, then taps them where they
 * were laid out. Every test begins with GamesTest.newProcess(). start() also waits until the
 * course's words database has grown past 4096 bytes, so screens built from the words have data.
 * settle() and the polling loops give the main looper simulated time and background threads real
 * time. Three tests save a picture of the screen through RoutesTest.picture.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.billing.CompletedCourses;
import app.course.CourseContentManager;
import app.lesson2.ReminderFragment;
import app.media.AchievementManager.AchievementLevel;
import app.res2.ResourceIds;
import app.review.list.PromoFragment;
import events.GameEvent;
import localserver.LocalServer;

/**
 * Screens whose layouts held a plain View where the code binds a container or a control, met
 * from the app's start and tapped where the window laid them out: the Learn topic's stats, the
 * FunTube settings, an achievement's end screen and the favourites' entries per session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutSweepTest {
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
        // Runs before every test, so each test starts as a fresh app process.
        GamesTest.newProcess();
    }

    /**
     * Ten passes, each advancing the looper by 100 ms of simulated time and then sleeping 50 ms:
     * one second on the looper's clock and half a second of wall time.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // An interrupt only cuts that sleep short; the loop carries on.
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
    }

    /** A returning learner of the shipped course, once the start has fetched its words. */
    private static MainActivity start() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 30 settles (about 30 simulated seconds) until Words_16.db is larger than
        // 4096 bytes. A file that does not exist yet has length 0, which keeps the loop going.
        for (int i = 0; i < 30 && ctx.getDatabasePath("Words_16.db").length() <= 4096; i++) settle();
        return main;
    }

    /** Shown with a size, inside its window. */
    private static void onScreen(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertTrue(v + " shown", v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        // Compares the view's bottom edge (its top in window coordinates plus its height) with the
        // root view's height. For example, a view at y 700 with height 150 fails in an 800-pixel
        // root.
        assertTrue(v + " inside its window", at[1] + v.getHeight() <= v.getRootView().getHeight());
    }

    /** The Learn tab's first topic: its stats open the panel with its rows; the backdrop closes it. */
    @Test
    public void learnTopicStatsShowTheirRows_theBackdropClosesThem() {
        MainActivity main = start();
        app.dashboard2.DashboardFragment words = null;
        // The dashboard fragment with appId 2 is looked up again on each pass, until it exists,
        // its topics are loaded and its list container is shown.
        for (int i = 0; i < 30 && (words == null || words.topics.isEmpty() || !words.listContainer.isShown()); i++) {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof app.dashboard2.DashboardFragment && ((app.dashboard2.DashboardFragment) f).appId == 2)
                    words = (app.dashboard2.DashboardFragment) f;
            settle();
        }
        // Taps the stats button inside the first row of listContainer.
        DialogsTest.tap(words.listContainer.getChildAt(0).findViewById(ResourceIds.statsButton));
        Dialog stats = ShadowDialog.getLatestDialog();
        assertTrue(stats.isShowing());
        onScreen(stats.findViewById(ResourceIds.progressTitleText));
        onScreen(stats.findViewById(ResourceIds.progressCountText));
        onScreen(stats.findViewById(ResourceIds.progressFourthLabel)); // not all learned: its row shows
        onScreen(stats.findViewById(ResourceIds.progressHelpButton));
        // Tapping the background behind the panel's rows is expected to dismiss the dialog once
        // settled.
        DialogsTest.tap(stats.findViewById(ResourceIds.progressBackground));
        settle();
        assertTrue(!stats.isShowing());
    }

    /** FunTube's settings (its topics page's "Settings"): the option switch changes, back closes. */
    @Test
    public void funTubeSettingsSwitchTheOption_backClosesThem() throws Exception {
        MainActivity main = start();
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.navFunTube));
        settle();
        DialogsTest.tap(main.findViewById(ResourceIds.settingsButton));
        // find returns null when no shown view carries the text, and the tap then fails.
        DialogsTest.tap(DialogsTest.find(main.getWindow().getDecorView(), main.getString(R.string.handsfree_settings)));
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("handsFreeSettings");
        onScreen(settings.getView().findViewById(ResourceIds.firstCountSeekBar));
        onScreen(settings.getView().findViewById(ResourceIds.secondCountSeekBar));
        RoutesTest.picture(main, "funtube_settings");
        // The option is read before the tap, so the assertion holds whatever value the preferences
        // started with.
        boolean option = AppPreferences.isHandsFreeOptionEnabled(main);
        SwitchCompat toggle = settings.getView().findViewById(ResourceIds.optionSwitch);
        DialogsTest.tap(toggle);
        assertEquals(!option, AppPreferences.isHandsFreeOptionEnabled(main));
        DialogsTest.tap(settings.getView().findViewById(ResourceIds.backButton));
        settle();
        // isAdded turning false shows that the back button removed the settings fragment.
        assertTrue(!settings.isAdded());
    }

    /** An achievement's end screen shows its badge's texts and its continue opens the offer. */
    @Test
    public void achievementEndScreenShowsItsRewards_continueOpensTheOffer() throws Exception {
        wpActivity host = GamesTest.open(2);
        Bundle extra = new Bundle();
        // The achievement data travels in the Bundle under "achievementData". The screen is
        // expected to show "+2" in its first collection text from this data.
        extra.putSerializable("achievementData", new AchievementLevel(1, 1, "words_1", "10 words", "You learned 10 words", 10, new int[]{5, 0, 2, 0}));
        host.showEndScreen(37, 1, extra);
        settle();
        View screen = host.getCurrentFragment().getView();
        onScreen(screen.findViewById(ResourceIds.achievementText));
        TextView collection = screen.findViewById(ResourceIds.collectionFirstText);
        onScreen(collection);
        assertEquals("+2", collection.getText().toString());
        RoutesTest.picture(host, "achievement_end");
        DialogsTest.tap(screen.findViewById(ResourceIds.continueButton));
        settle();
        // The current fragment's string value is the failure message, naming what opened instead
        // of PromoFragment.
        assertTrue(String.valueOf(host.getCurrentFragment()), host.getCurrentFragment() instanceof PromoFragment);
    }

    /** A favourites list's menu: entries per session, whose reset puts the count back to the minimum. */
    @Test
    public void favouritesEntriesPerSessionResetToTheMinimum() throws Exception {
        MainActivity main = start();
        // A favourite folder is created directly in the content store, with a "Kitchen" item
        // holding entries 1 and 2, so the list has something to open.
        CourseContentManager store = new CourseContentManager(main, AppUtils.getOrCreateStoredValue(main));
        store.createFavoriteFolder(1);
        String table = AppUtils.getFavoriteId(main, null);
        store.addItems(table, store.addFolderItem(table, 1, "Kitchen").getItemId(), 2, new ArrayList<>(Arrays.asList(1, 2)));
        // The GameEvent is posted on the default EventBus before the fragment tagged
        // fav_fragment_1 is looked up, and that fragment must exist after settling.
        EventBus.getDefault().post(new GameEvent(13, 14));
        settle();
        View lists = main.getSupportFragmentManager().findFragmentByTag("fav_fragment_1").getView();
        DialogsTest.tap(lists.findViewById(R.id.container));
        DialogsTest.tap(DialogsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Entries per session"));
        ReminderFragment entries = (ReminderFragment) main.getSupportFragmentManager().findFragmentByTag("favoriteUnitsPerSession");
        TextView current = entries.getView().findViewById(ResourceIds.currentValue);
        TextView min = entries.getView().findViewById(ResourceIds.minValue);
        // The current count must differ from the minimum before the reset; otherwise the reset
        // would have no visible effect.
        assertNotEquals(min.getText().toString(), current.getText().toString());
        RoutesTest.picture(main, "entries_per_session");
        DialogsTest.tap(entries.getView().findViewById(ResourceIds.resetButton));
        // No extra settle is needed here: the tap's own 600 ms idle is enough for the current
        // value's text to change.
        assertEquals(min.getText().toString(), current.getText().toString());
    }
}
