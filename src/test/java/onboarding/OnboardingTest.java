package onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.res2.ResourceIds;
import java.time.Duration;
import localserver.LocalServer;

/** The first-start onboarding flow as the launcher SplashActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OnboardingTest {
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

    private static SplashActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle(a);
        return a;
    }

    private static void idle(SplashActivity a) {
        // Long enough for the pager's slide to end, shorter than the pages' 3 s carousels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static OnboardingPagerFragment host(SplashActivity a) {
        return (OnboardingPagerFragment) a.getSupportFragmentManager().findFragmentByTag("onboarding_fragment");
    }

    private static Fragment page(SplashActivity a) {
        // The pages' tags ("f" + position) may repeat in a page's own inner pager: take the page.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && ("f" + host(a).pager.getCurrentItem()).equals(f.getTag())) return f;
        }
        return null;
    }

    /** A user's tap: a click where the view listens for clicks, else a touch down and up inside it. */
    private static void tap(SplashActivity a, View v) {
        assertTrue(v + " shown", v.isShown());
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            long t = SystemClock.uptimeMillis();
            float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(a);
    }

    /** Drags the age page's year wheel down by the given number of rows (older years). */
    private static void pickYearsBack(SplashActivity a, int rows) {
        View wheel = page(a).requireView().findViewById(app.R.id.year_picker);
        assertTrue(wheel.isShown());
        float row = wheel.getHeight() / 5f, x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + rows * row, 0));
        idle(a);
    }

    private static void tapRow(SplashActivity a, int id, int row) {
        RecyclerView list = page(a).requireView().findViewById(id);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(row);
        assertNotNull("row " + row + " of " + list.getAdapter().getItemCount() + " h=" + list.getHeight() + " c=" + list.getChildCount(), h);
        tap(a, h.itemView);
    }

    /** Does what a user does on each page until the pager shows page {@code stop} (or the flow ends). */
    private static void walkTo(SplashActivity a, int stop) {
        for (int step = 0; step < 40 && !a.isFinishing(); step++) {
            OnboardingPagerFragment h = host(a);
            int i = h.pager.getCurrentItem();
            if (i == stop) return;
            if (i == 1) tapRow(a, app.R.id.recycler_view, 0);          // native language
            if (i == 2) tapRow(a, ResourceIds.courseList, 0);          // course
            if (i == 8) pickYearsBack(a, 30);                          // an adult
            if (i == 9) tapRow(a, ResourceIds.focusList, 0);           // learning focus
            if (i == 11) { tap(a, page(a).requireView().findViewById(ResourceIds.notifySkipButton)); continue; }
            tap(a, h.skipButton.isShown() ? h.backButton : h.nextButton);
        }
    }

    @Test
    public void firstStartWalksThePagesToMainActivity() {
        server.setCountry("US");
        SplashActivity a = start();
        walkTo(a, -1);
        assertTrue("no EU consent outside the EU", !host(a).history.contains(16));
        assertTrue("the unpaid paywalls were passed", host(a).history.containsAll(java.util.Arrays.asList(12, 13, 14)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("onboarding ended at page " + host(a).pager.getCurrentItem(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void ageSetsTheChildFlagAndThisYearIsRefused() {
        SplashActivity a = start();
        walkTo(a, 8);
        OnboardingPagerFragment h = host(a);
        tap(a, h.backButton);                 // no year picked yet: age 0 is refused
        assertEquals(8, h.pager.getCurrentItem());
        assertEquals(0, AppPreferences.getUserAge(a));
        pickYearsBack(a, 10);
        tap(a, h.backButton);
        assertEquals(10, AppPreferences.getUserAge(a));
        assertEquals(1, AppPreferences.getLanguageSettings(a).getChild());
        assertEquals(9, h.pager.getCurrentItem());
    }

    /** A first start in an EU country: the start asks for the country, and onboarding shows the consent page. */
    @Test
    public void aFirstStartInAnEuCountryShowsTheConsentPage() {
        server.setCountry("NL");
        SplashActivity a = start();
        assertEquals("NL", AppPreferences.getCountryCode(a));
        walkTo(a, 8);
        pickYearsBack(a, 10);                 // a child skips the paywalls 12-14
        tap(a, host(a).backButton);
        walkTo(a, 11);
        tap(a, page(a).requireView().findViewById(ResourceIds.notifySkipButton));
        assertEquals(16, host(a).pager.getCurrentItem());
        assertTrue(page(a) instanceof OnboardingConsentFragment);
    }
}
