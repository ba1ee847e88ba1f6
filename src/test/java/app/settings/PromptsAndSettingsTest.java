/*
 * Starts the app the way its launcher does, through the splash screen, as a returning Dutch-course
 * learner, then checks several screens: the rate prompt's feedback menu, the course information
 * page, the bottom bar after switching to the dark theme, the favourite check on a Translate word
 * row, and the online spellcheck switch. Native graphics mode and a fixed 411 by 820 dp screen let
 * picture and RoutesTest.picture draw real windows into PNG files under target. A local server
 * starts once for the class on a port it picks, and that address is set as app.server.base. Each
 * test's @After clears the process-wide state, so the next start behaves like a new process.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.After;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.chooser.ChooseGamesCircleFragment;
import app.res2.ResourceIds;
import app.search.SearchTabFragment;
import dialogs.DialogsTest;
import localserver.LocalServer;
import zendesk.support.request.RequestActivity;

/**
 * From the app's start: the rate prompt's feedback, the information page of a course with
 * a descriptor, the bottom bar after the dark theme, the Translate word row's favourite check.
 * The online spellcheck switch keeps the game circle's games and its own state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class PromptsAndSettingsTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // Set before any start, so the app's requests in every test go to this server.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a new app process: the app's singletons (and the night mode) go with the old one. */
    @After
    public void newProcess() {
        // Uses the same reset as the games tests, then clears the subscription singleton and signs
        // out.
        com.norvotix.activities.baseGames.GamesTest.newProcess();
        app.billing.SubscriptionManager.sharedInstance = null;
        FirebaseAuth.getInstance().signOut();
        // The dark theme test changes the default night mode, which is static and would otherwise
        // carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Moves the main looper's clock forward by 100 ms, so delayed tasks due in that window run,
     * not only the tasks due now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * At most 1500 rounds, each a 20 ms sleep plus 100 ms of looper time.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 1500 && !(met = done.getAsBoolean()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", met);
    }

    /**
     * A returning learner of the Dutch course (15) starts the app from its launcher: the intent of
     * the main screen the splash screen goes on to.
     */
    static Intent launch() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        // The same intent the launcher sends, so the splash screen takes its normal start path.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = null;
        // The splash screen moves on after its own work finishes, so this polls up to 500 rounds
        // for the activity it starts.
        for (int i = 0; i < 500 && next == null; i++) {
            idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        assertNotNull("main screen", next);
        return next;
    }

    /** The launch's main screen comes up on the given tab. */
    static ActivityController<MainActivity> start(int tab) throws InterruptedException {
        // Built with the splash screen's intent, so the activity gets the same extras a real
        // launch passes.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch()).create();
        c.get().selectTab(tab);
        c.start().postCreate(null).resume().visible();
        idle();
        return c;
    }

    /** A picture of a dialog's window, as RoutesTest.picture draws an activity's. */
    static void picture(Dialog dialog, String name) throws Exception {
        // The dialog must already be shown and laid out, because Bitmap.createBitmap rejects a
        // zero width or height.
        View decor = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality value of
        // 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theRatePromptsSendFeedbackOpensTheFeedbackMenu() throws Exception {
        // the app was first opened two days ago: this start asks for a rating
        AppPreferences.setFirstOpenAppTimestamp(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 2 * 86400000L);
        // With the first-open time two days back, the start shows the rate dialog.
        MainActivity main = start(R.id.nav_settings).get();
        assertNotNull(main.promptManager.rateDialog);
        DialogsTest.tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.optionTwoLayout));   // send feedback

        // After the tap, the feedback menu is the newest dialog.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        picture(menu, "rate_feedback_menu");
        DialogsTest.tap(menu.findViewById(ResourceIds.openAppButton));   // report a bug
        // Reporting a bug starts the support library's request screen.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
    }

    @Test
    public void theInformationPageOpensForACourseWithADescriptor() throws Exception {
        MainActivity main = start(R.id.nav_settings).get();
        SettingsJobsTest.tapRow(main.tabFragment, ResourceIds.rvList1, 3);   // help information
        // The information page opens as a dialog, possibly after asynchronous work, so the test
        // waits until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog page = ShadowDialog.getLatestDialog();
        picture(page, "information_page");
        android.webkit.WebView web = page.findViewById(ResourceIds.webView);
        // course 15 has a descriptor: the page of the English native language (16)
        String url = android.net.Uri.decode(shadowOf(web).getLastLoadedUrl());
        // The loaded URL is decoded before the check, so any escaped characters in the path still
        // match.
        assertTrue(url, url.contains("/html_pages/oldapp_newapp/16.html"));
    }

    @Test
    public void theBottomBarStaysAfterTheDarkTheme() throws Exception {
        ActivityController<MainActivity> c = start(R.id.nav_settings);
        SettingsJobsTest.tapRow(c.get().tabFragment, ResourceIds.rvList3, 27);   // appearance
        SettingsJobsTest.tapRow(SettingsJobsTest.screen(c.get(), 27), ResourceIds.appearance_list, 37);   // theme
        // While the theme page is open, the bottom bar is hidden.
        assertFalse(c.get().bottomBarContainer.isShown());
        SettingsTest.tap(SettingsJobsTest.screen(c.get(), 37).getView().findViewById(ResourceIds.darkModeCheckBox));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the 500 ms fade, then the recreate

        MainActivity main = c.get();
        // The new configuration must report night mode, which shows the switch took effect.
        assertTrue((main.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        assertTrue(main.bottomBarContainer.isShown());
        RoutesTest.picture(main, "dark_theme_tab");
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.nav_settings));
        // Tapping the bottom bar still works after the theme change and leads back to More.
        assertTrue(main.tabFragment instanceof MoreFragment);
    }

    /** The Translate tab's word search for "huis", its one row opened. */
    static SearchTabFragment openWord(MainActivity main) throws InterruptedException {
        // The search reads both word databases, so both must have grown beyond 4096 bytes first.
        waitFor(() -> main.getDatabasePath("Words_15.db").length() > 4096 && main.getDatabasePath("Words_16.db").length() > 4096);
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.navTranslate));
        SearchTabFragment search = (SearchTabFragment) main.tabFragment;
        // More than one row before typing shows that the word list has loaded.
        waitFor(() -> search.words.adapter.getItemCount() > 1);
        search.field.setText("huis");
        // Exactly one row must be both in the adapter and laid out before it can be tapped.
        waitFor(() -> search.words.adapter.getItemCount() == 1 && search.words.recyclerView.getChildCount() == 1);
        DialogsTest.tap(search.words.recyclerView.getChildAt(0).findViewById(R.id.itemContainer));
        // The tap expands the row, and its report area becoming visible marks that the expansion
        // finished.
        waitFor(() -> search.words.recyclerView.getChildAt(0).findViewById(R.id.reportContainer).isShown());
        return search;
    }

    @Test
    public void aWordRowHasNoFavouriteCheckBeforeTheFavouritesSync() throws Exception {
        MainActivity main = start(R.id.nav_settings).get();
        SearchTabFragment search = openWord(main);
        RoutesTest.picture(main, "translate_word_no_favourite");
        View row = search.words.recyclerView.getChildAt(0);
        // Before the favourites sync, neither the collapsed check nor the expanded check is shown.
        assertFalse(row.findViewById(ResourceIds.favouriteCheck).isShown());
        assertFalse(row.findViewById(ResourceIds.favouriteCheckExpanded).isShown());
    }

    @Test
    public void anEntitledLearnersWordCheckKeepsTheWordInTheFavourites() throws Exception {
        // an account signed in on an earlier start, whose course the server's status opens
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        Context ctx = RuntimeEnvironment.getApplication();
        // The status document gives course 15 a subscription running from one day ago to 300 days
        // ahead, stored under this user's id.
        java.util.Map<String, Object> status = new java.util.HashMap<>();
        status.put("course_id", 15);
        status.put("access_type", 1);
        status.put("buy_from", 1);
        status.put("product_id", "com.fel.one.subscription");
        status.put("period", 12);
        status.put("purchase_status", 1);
        status.put("auto_renewing", true);
        status.put("start_date", System.currentTimeMillis() - 86400000L);
        status.put("end_date", System.currentTimeMillis() + 300 * 86400000L);
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(com.norvotix.utils.AppUtils.getUserId(ctx, FirebaseAuth.getInstance().getCurrentUser()))
                .collection("access").document("sub").set(status);
        // an earlier start keeps the status; this start (a new process) reads it and its Learn
        // tab syncs the favourites
        start(R.id.nav_settings).pause().stop().destroy();
        com.norvotix.activities.baseGames.GamesTest.newProcess();
        // The same reset as @After is applied between the two starts, so the second start reads
        // the stored status as a new process would.
        app.billing.SubscriptionManager.sharedInstance = null;
        MainActivity main = start(R.id.nav_home).get();
        // The favourite check is expected only after the Learn tab's favourites sync, so the test
        // waits for it.
        waitFor(() -> AppPreferences.isFavoritesSync(main));
        SearchTabFragment search = openWord(main);
        View check = search.words.recyclerView.getChildAt(0).findViewById(ResourceIds.favouriteCheckExpanded);
        RoutesTest.picture(main, "translate_word_favourite");
        DialogsTest.tap(check);
        // The tap saves the word as the only favourite of type 2 for course 15.
        assertEquals(1, new app.course.CourseContentManager(main, 15).getFavoriteIdsOfType(2).size());
    }

    /** The games the Learn card's circle offers (its playable chips); back closes the circle. */
    static List<Integer> circleGames(MainActivity main) {
        // Opens the game circle for the Learn card; chips with state 1 are counted as playable.
        wpActivity host = GamesTest.open(main, 2);
        List<Integer> games = new ArrayList<>();
        for (models.ChipItem chip : ((ChooseGamesCircleFragment) host.getCurrentFragment()).chips)
            if (chip.getState() == 1) games.add(chip.getGameId());
        // Back closes the circle, so later taps land on the main activity again.
        host.getOnBackPressedDispatcher().onBackPressed();
        return games;
    }

    /** More's course settings (the "About us" row, 18): the online spellcheck row's switch. */
    static View spellcheckSwitch(MainActivity main) {
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.nav_settings));
        SettingsJobsTest.tapRow(main.tabFragment, ResourceIds.rvList3, 18);
        // Row 18 opens the course settings page, and the switch is found on that page's view.
        return spellcheckSwitch(SettingsJobsTest.screen(main, 18).getView());
    }

    /** The online spellcheck row's switch on the course settings page. */
    public static View spellcheckSwitch(View settingsPage) {
        View title = DialogsTest.find(settingsPage, "Online spellcheck title");
        // The title's grandparent is the row that holds the switch.
        return ((View) title.getParent().getParent()).findViewById(ResourceIds.settingsItemSwitch);
    }

    @Test
    public void theOnlineSpellcheckKeepsTheCirclesGamesAndItsOwnState() throws Exception {
        MainActivity main = start(R.id.nav_home).get();
        // The Learn card's circle needs the course's word database before it can offer games.
        waitFor(() -> main.getDatabasePath("Words_15.db").length() > 4096);
        List<Integer> games = circleGames(main);
        DialogsTest.tap(spellcheckSwitch(main));
        RoutesTest.picture(main, "online_spellcheck_on");
        // A back key down and up pair leaves the settings page, just as a hardware back press
        // would.
        main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        DialogsTest.tap(main.bottomNavigation.findViewById(R.id.nav_home));
        // Turning on the online spellcheck must leave the circle's playable games unchanged.
        assertEquals(games, circleGames(main));
        // the settings page opened again shows the switch on
        assertTrue(((android.widget.CompoundButton) spellcheckSwitch(main)).isChecked());
    }
}
