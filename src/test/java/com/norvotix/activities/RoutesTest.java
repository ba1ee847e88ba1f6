package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.handsfree.HandsFreeMainFragment;
import app.handsfree.SessionFragment;
import app.listen.VocabularyFragmentBase;
import app.report.ReportFragment2;
import app.search.SearchTabFragment;
import endgame.NotificationsFragment;
import localserver.LocalServer;

/**
 * The main screen's routes from the app's start: the Translate tab's search and the report its
 * rows open, the FunTube tab's hands-free sessions, and the notifications' list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class RoutesTest {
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

    /** Each test is a new app process: the app's singletons go with the old one's files. */
    @After
    public void closeSingletons() {
        com.norvotix.activities.baseGames.GamesTest.newProcess();
        FirebaseAuth.getInstance().signOut();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 1500 && !(met = done.getAsBoolean()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", met);
    }

    /** A finger's tap in the middle of the view, at the size the window laid it out. */
    static void tap(View v) {
        assertTrue("laid out", v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        idle();
    }

    /**
     * A returning learner (the Dutch course, word and phrase level 1) starts the app with the
     * given intent; the main screen it goes on to comes up. On the More tab unless learn is set,
     * as the other MainActivity tests do: the Learn dashboard's loads and sync are not what these
     * tests check. The splash screen may wait
     * for the network (a shared link's parameters) first: the wait lets real time pass too.
     */
    static MainActivity start(Intent intent, boolean learn) throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        new GameProgress(ctx).setState(15, 2, 0, 1, 2);
        new GameProgress(ctx).setState(15, 3, 0, 1, 2);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        assertNotNull("main screen", next);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, next).create();
        if (!learn) c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        idle();
        return main;
    }

    static MainActivity start() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        return start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), false);
    }

    static void waitForTranslations(MainActivity main) throws InterruptedException {
        waitFor(() -> main.getDatabasePath("Words_15.db").length() > 4096 && main.getDatabasePath("Words_16.db").length() > 4096);
    }

    public static void picture(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A tap on the bottom menu's item. */
    static void tapTab(MainActivity main, int id) {
        tap(main.bottomNavigation.findViewById(id));
    }

    @Test
    public void translateTabFindsAWordAndItsOpenRowReportsIt() throws Exception {
        // an account signed in on an earlier start: only signed-in users report
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reporter@example.com", "secret1");
        MainActivity main = start();
        waitForTranslations(main);
        tapTab(main, R.id.navTranslate);
        SearchTabFragment search = (SearchTabFragment) main.tabFragment;
        waitFor(() -> search.words.adapter.getItemCount() > 1);

        search.field.setText("huis");
        waitFor(() -> search.words.adapter.getItemCount() == 1 && search.words.recyclerView.getChildCount() == 1);
        picture(main, "translate_tab");
        View row = search.words.recyclerView.getChildAt(0);
        tap(row.findViewById(R.id.itemContainer));
        waitFor(() -> {
            View corner = search.words.recyclerView.getChildAt(0).findViewById(R.id.reportContainer);
            return corner.isShown() && corner.getHeight() > 0;
        });
        tap(search.words.recyclerView.getChildAt(0).findViewById(R.id.reportContainer));
        Fragment report = main.getSupportFragmentManager().findFragmentByTag("rapportFragment");
        assertTrue(report instanceof ReportFragment2);
    }

    @Test
    public void funTubeTabStartsAHandsFreeSession() throws Exception {
        MainActivity main = start();
        waitForTranslations(main);
        tapTab(main, R.id.navFunTube);
        HandsFreeMainFragment handsFree = (HandsFreeMainFragment) main.tabFragment;
        waitFor(() -> handsFree.displayItems != null && handsFree.recyclerView.getChildCount() > 0);
        picture(main, "funtube_tab");

        tap(handsFree.selectAllCheckBox);
        tap(handsFree.startButton);
        SessionFragment note = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SessionFragment) note = (SessionFragment) f;
        }
        assertNotNull("the first session's note", note);
        ViewGroup noteView = (ViewGroup) note.getView();
        tap(noteView.getChildAt(noteView.getChildCount() - 1));
        waitFor(() -> handsFree.reviewTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        Intent session = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(wpActivity.class.getName(), session.getComponent().getClassName());
        assertEquals(111, session.getIntExtra("reviewType", 0));
        // the session plays by itself; its advance also waits half a second of the wall clock, so
        // real time passes beside the looper's (at least half as fast, as on a device it does)
        wpActivity host = Robolectric.buildActivity(wpActivity.class, session).setup().get();
        idle();
        VocabularyFragmentBase cards = (VocabularyFragmentBase) host.getCurrentFragment();
        for (int i = 0; i < 300 && cards.pager.getCurrentItem() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("the session moves past its first card", cards.pager.getCurrentItem() > 0);
    }

    @Test
    public void learnItemAgainOpensTheNotificationsAndTheirCloseBringsTheMenuBack() throws Exception {
        MainActivity main = start();
        tapTab(main, R.id.nav_home);
        assertEquals(R.id.nav_home, main.selectedNavId);
        tapTab(main, R.id.nav_home);
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment");
        assertTrue(list instanceof NotificationsFragment);
        assertTrue(list.getView().isShown());
        assertTrue(!main.bottomBarContainer.isShown());

        tap(list.getView().findViewById(R.id.backButton));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment") == null);
        assertTrue(main.bottomBarContainer.isShown());
    }

    static void texts(View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static java.util.Map<String, Object> map(Object... kv) {
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The link the link service makes for a shared list (as CourseContentManager.shareItem asks). */
    private static String shareLink(String favoriteKey) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.getPort();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + "/deeplink.example/api/v1").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(com.norvotix.utils.AppUtils.buildDeepLinkJson(ctx, "favid", favoriteKey, "A list", "Words", "img")
                .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String url = new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getString("url");
        // the link under the link service's own host, which the setting maps to this machine
        return url.replace(base + "/deeplink.example", "https://deeplink.example");
    }

    @Test
    public void aSharedListsLinkOpensTheAppWhoseFavouritesSyncOffersTheList() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Bea, signed in on an earlier start; a list Ann shared, as her sync left it on the server
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bea@example.com", "secret1");
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("f")
                .document("kitchen").set(map("language_id", 15));

        // Ann's link opens the app, whose start keeps the list's key
        Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(shareLink("kitchen")));
        assertEquals(SplashActivity.class.getName(), ctx.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        MainActivity main = start(open, true);
        assertEquals("kitchen", AppPreferences.getSavedFavorite(main));

        // the Learn tab's favourites sync fetches the list and asks about it: Bea has no access to
        // its course, so she is offered to try again
        waitFor(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            java.util.List<String> t = new java.util.ArrayList<>();
            if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), t);
            return t.contains(main.getString(app.res2.R.string.purchase_title)) && t.contains(main.getString(app.res2.R.string.tryagain));
        });
    }
}
