/*
 * Starts the app the way the launcher would and checks what the first screen shows, with native
 * graphics so that drawing produces real pixels. launch() resolves the package's launch intent,
 * runs SplashActivity, and follows the one activity it starts, if any, into MainActivity. The
 * first test prints the shown activity, its fragments and its visible texts, and saves the window
 * as a PNG. The second sets up a returning learner with a chosen course, then polls the Learn tab
 * until the course's first topic appears.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import app.billing.CompletedCourses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * The start: the launcher activity the manifest declares, as the device starts it. Run alone
 * (mvn -B test -Dtest=AppStartTest#firstStartShowsTheFirstScreen) it is the README's start command:
 * it prints the first screen's class and visible texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Started before any activity, and its port is given to the app through the server-base
     * property.
     */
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

    /**
     * Follows at most one hop. If the splash screen starts nothing after the looper idles, the
     * splash itself is returned as the shown screen.
     */
    private static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails if the manifest's launcher activity is anything but the splash screen.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) return splash;
        // MainActivity is built with the very intent the splash sent, so any extras it carries
        // reach it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void firstStartShowsTheFirstScreen() throws Exception {
        Activity shown = launch();
        View decor = shown.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen: " + shown.getClass().getName());
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) shown)
                .getSupportFragmentManager().getFragments()) {
            System.out.println("Fragment: " + f.getClass().getName());
        }
        System.out.println("Texts: " + texts);
        // The bitmap takes the window's laid-out size. Under native graphics, draw() renders the
        // real views into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the saved pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        // The test passes as long as the window is shown. Its printed lines and picture are what a
        // person reads.
        assertTrue(decor.isShown());
    }

    @Test
    public void returningUserReachesMainActivityWithItsTabs() throws Exception {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        new CompletedCourses(RuntimeEnvironment.getApplication()).select(15); // the Dutch course its onboarding chose
        Activity shown = launch();
        // With first start off and a course selected, the splash goes on to MainActivity, not to
        // onboarding.
        assertTrue(shown instanceof MainActivity);
        BottomNavigationView nav = shown.findViewById(R.id.bottomNavigation);
        assertTrue(nav.isShown());
        // The home item is the tab selected on arrival.
        assertEquals(R.id.nav_home, nav.getSelectedItemId());

        // The Learn tab is the dashboard; its pages read the course's topics in the background.
        assertTrue(((MainActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("main_tab_fragment") instanceof app.dashboard.DashboardFragment);
        List<String> texts = new ArrayList<>();
        // Polls up to 50 times, advancing the looper 200 ms and sleeping 50 ms each time, about 10
        // s of looper time in all. Texts are gathered afresh each round, because the pages fill in
        // from background reads.
        for (int i = 0; i < 50 && !texts.contains("Basics"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            texts.clear();
            collectTexts(shown.findViewById(R.id.fragment_container), texts);
        }
        System.out.println("Learn: " + texts);
        assertTrue(texts.contains("Basics")); // the first topic of the shipped FEL_Words.db
    }

    /**
     * Returns at once for a view that is not shown, so hidden subtrees add nothing. Empty texts
     * are skipped too.
     */
    private static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
