/*
 * Drives the app's launch screen under Robolectric the way a user would and checks onboarding jobs
 * off the main walk: the what's-new screen, right-to-left layout, a kept age and the placement
 * test. The static helpers build on each other. start launches from the launcher intent. host
 * finds the pager fragment by its tag, and page finds the current page by the pager's item. view
 * looks up ids on that page, and tap and tapRow act on the result, then advance the main looper
 * one second so the next step sees settled UI. walkTo chains these to move the pager to a wanted
 * index. The other onboarding test classes import the same helpers.
 */
package onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.billing.CompletedCourses;
import app.listen.WordsChooseFragment;
import app.media.PlacementTest;
import app.res2.ResourceIds;
import java.time.Duration;
import localserver.LocalServer;

/** Onboarding jobs beyond the main walk: what's new, right-to-left, placement and sign-in pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OnboardingFlowTest {
    /**
     * One server is shared by every test in the class: it is started once before all of them and
     * stopped once after.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        // Port 0 asks for any free port, and the base URL below uses the port the server then
        // reports.
        server.start(0);
        // Points app.server.base at the local server, and does so before any test launches an
        // activity.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SplashActivity start() {
        // The package's launcher intent starts the app the way the home screen would, with the
        // main action and launcher category.
        Intent launcher = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the onboarding fragments
        // are attached before idle runs their posted work.
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle(a);
        return a;
    }

    /**
     * Advances the main looper's clock by one second and runs every task that falls due in that
     * time; the activity argument is not read, so null may be passed.
     */
    static void idle(Activity a) {
        // Long enough for a page slide, shorter than the intro's 3 s carousel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    static OnboardingPagerFragment host(SplashActivity a) {
        // Returns null when no fragment carries this tag; the cast lets null through, and the
        // caller then fails on its first use.
        return (OnboardingPagerFragment) a.getSupportFragmentManager().findFragmentByTag("onboarding_fragment");
    }

    static Fragment page(SplashActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Page fragments are matched by the tag "f" plus the pager's current item, the form
            // FragmentStateAdapter gives its pages; item 8, for example, gives f8. The
            // BaseFragment check skips the host and any other fragment.
            if (f instanceof BaseFragment && ("f" + host(a).pager.getCurrentItem()).equals(f.getTag())) return f;
        }
        // Null when the current item's page is not attached yet, and view() then throws a
        // NullPointerException.
        return null;
    }

    static View view(SplashActivity a, int id) {
        // requireView throws if the page has no view, and findViewById returns null for an id that
        // is not on this page.
        return page(a).requireView().findViewById(id);
    }

    /** A user's tap: a click where the view listens for clicks, else a touch down and up inside it. */
    static void tap(Activity a, View v) {
        // Fails fast on a view that is hidden or not laid out, which a user could not tap;
        // performClick would still run the listener on such a view.
        assertTrue(v + " shown", v.isShown());
        assertTrue(v + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        // Views with a click listener get performClick. All others get a down and up pair at their
        // centre, for example (200, 24) for a 400 by 48 view.
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            long t = SystemClock.uptimeMillis();
            float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event comes 50 ms after the down, well under the long-press timeout, so the
            // pair reads as a tap.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(a);
    }

    static void tapRow(SplashActivity a, int id, int row) {
        RecyclerView list = (RecyclerView) view(a, id);
        // Only rows the RecyclerView has bound have a view holder; a row that is off screen gives
        // null here, and then a NullPointerException.
        tap(a, list.findViewHolderForAdapterPosition(row).itemView);
    }

    /** Walks as a user of native-language and course row and age (wheel rows back) up to page stop. */
    private static void walkTo(SplashActivity a, int stop, int row, int yearsBack) {
        // Runs at most 40 steps and stops early once the activity finishes. A walk that never
        // reaches stop therefore ends without failing, and the caller's assertions have to catch
        // it.
        for (int step = 0; step < 40 && !a.isFinishing(); step++) {
            OnboardingPagerFragment h = host(a);
            int i = h.pager.getCurrentItem();
            // The check comes before any action, so the stop page itself is left unanswered for
            // the caller.
            if (i == stop) return;
            // The same row index picks the native language here and the course on page 2.
            if (i == 1) tapRow(a, app.R.id.recycler_view, row);
            // The course list is tapped only while no course is recorded as completed; otherwise
            // the page is passed without a pick.
            if (i == 2 && new CompletedCourses(a).getCount() == 0) tapRow(a, ResourceIds.courseList, row);
            if (i == 8) {
                View wheel = view(a, app.R.id.year_picker);
                // The wheel is treated as five rows tall, and the drag ends yearsBack row heights
                // below its centre. On an 800 px wheel each row is 160 px, so 20 rows back ends
                // the drag 3200 px lower.
                float rowH = wheel.getHeight() / 5f, x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // The down and up events alone carry the drag, 300 ms apart, with no move events
                // between them.
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + yearsBack * rowH, 0));
                idle(a);
            }
            if (i == 9) tapRow(a, ResourceIds.focusList, 0);
            // Page 11 moves on through its own skip button, so the loop goes round again without
            // the host's button tap.
            if (i == 11) { tap(a, view(a, ResourceIds.notifySkipButton)); continue; }
            // While the host's skip button is shown, the walk taps backButton as its forward
            // control; otherwise it taps nextButton.
            tap(a, h.skipButton.isShown() ? h.backButton : h.nextButton);
        }
    }

    @Test
    public void whatsNewAfterAnUpdateShowsTheStoredNewsAndClosesToTheMainScreen() {
        // Marks the first start as done and sets the what's-new flag before launch, the state in
        // which the test expects the what's-new fragment.
        AppPreferences.setFirstApplicationStartUpOff(ctx());
        AppPreferences.setShowWhatsNewScreen(ctx(), true);
        SplashActivity a = start();
        WhatsNewFragment news = (WhatsNewFragment) a.getSupportFragmentManager().findFragmentByTag("whats_new_fragment");
        assertNotNull(news);
        // The web view's last loaded data is read back as Base64 and decoded with flag 0
        // (Base64.DEFAULT) before its text is checked.
        String page = new String(android.util.Base64.decode(shadowOf(news.webView).getLastLoadData().data, 0));
        assertTrue(page, page.contains("What is new") && page.contains("Version 1842"));

        tap(a, news.requireView().findViewById(ResourceIds.close_layout));
        // Closing clears the flag as well as starting MainActivity.
        assertFalse(AppPreferences.isShowWhatsNewScreen(a));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRightToLeftNativeLanguageTurnsTheOnboardingRightToLeft() {
        SplashActivity a = start();
        // A stop of 1 returns on the language page before any row is picked.
        walkTo(a, 1, 0, 0);
        RecyclerView natives = (RecyclerView) view(a, app.R.id.recycler_view);
        // Row 2 is checked by its label before it is tapped, so a reordered list fails here rather
        // than at the direction check.
        assertNotNull(text(natives.findViewHolderForAdapterPosition(2).itemView, "العربية"));
        tapRow(a, app.R.id.recycler_view, 2);   // Arabic, the shipped right-to-left language
        assertEquals(View.LAYOUT_DIRECTION_RTL, host(a).rootView.getLayoutDirection());
        // Picking a left-to-right language afterwards has to turn the direction back, not only set
        // it once.
        tapRow(a, app.R.id.recycler_view, 0);   // English
        assertEquals(View.LAYOUT_DIRECTION_LTR, host(a).rootView.getLayoutDirection());
    }

    /** A user who picked an age meets the age page again and continues without turning the wheel. */
    @Test
    public void aSavedAgeIsKeptWhenTheAgePageIsContinuedUnchanged() {
        SplashActivity first = start();
        // Stopping at page 9 means the age page's forward tap has already run and saved the age.
        walkTo(first, 9, 0, 20);               // 20 years back on the wheel
        assertEquals(20, AppPreferences.getUserAge(first));
        // Preferences outlive the finished activity, so the second launch meets the saved age.
        first.finish();

        SplashActivity a = start();
        // Stops on the age page with yearsBack 0, leaving the wheel untouched.
        walkTo(a, 8, 0, 0);
        OnboardingPagerFragment h = host(a);
        tap(a, h.skipButton.isShown() ? h.backButton : h.nextButton);
        // One tap moves from page 8 to 9, and the age stays at 20 instead of being taken from the
        // unturned wheel.
        assertEquals(9, h.pager.getCurrentItem());
        assertEquals(20, AppPreferences.getUserAge(a));
    }

    /**
     * A Dutch-speaking child picks the shipped English course, whose placement test runs: its
     * resources are fetched (after the metered-network question), the first question is answered,
     * the learner leaves the test and its result page shows the level reached.
     */
    @Test
    public void placementTestOfTheEnglishCourseRunsToItsResult() throws Exception {
        SplashActivity a = start();
        walkTo(a, 2, 1, 10);                   // Dutch
        // The walk stopped on the course page without a pick, so the course is chosen here by its
        // own row.
        tapRow(a, ResourceIds.courseList, 2);  // Engels (English)
        walkTo(a, 23, 1, 10);                  // a child
        OnboardingPagerFragment h = host(a);
        assertEquals(23, h.pager.getCurrentItem());
        tap(a, h.backButton);                  // "start the placement test"
        // The game is started for a result, so its result is handed back by hand further down
        // through receiveResult.
        ShadowActivity.IntentForResult game = shadowOf(a).getNextStartedActivityForResult();
        // The started game must carry gameTypeFlag 11; the default of 0 makes a missing extra fail
        // as well.
        assertEquals(11, game.intent.getIntExtra("gameTypeFlag", 0));
        // Robolectric records the started intent but does not launch it, so the game activity is
        // built from that intent.
        wpActivity w = Robolectric.buildActivity(wpActivity.class, game.intent).setup().get();
        idle(w);
        // The metered-network button is found by its text inside the latest dialog's window, not
        // by id.
        View download = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                w.getString(app.res2.StringIds.downloadDialogSecondButton));
        tap(w, download);                      // download on a metered network
        // Polls up to 50 times, about 5 s. Each real sleep lets the background unpack run, and
        // each idle runs what it posted back to the main thread.
        for (int i = 0; i < 50 && !(w.getCurrentFragment() instanceof WordsChooseFragment); i++) {
            Thread.sleep(100);                 // the level pack is unpacked off the main thread
            idle(w);
        }
        WordsChooseFragment question = (WordsChooseFragment) w.getCurrentFragment();
        // File.length returns 0 for a missing file, so these checks fail if either database is
        // absent as well as if it is empty.
        assertTrue(ctx().getDatabasePath("Words_16.db").length() > 0 && ctx().getDatabasePath("Words_15.db").length() > 0);
        assertTrue(new java.io.File(ctx().getFilesDir(), "SoundsDirectory/Words/16").isDirectory());
        tap(w, question.firstLayout);          // an answer
        // Up to 20 polls of 50 ms, about 1 s, for the answer to replace the question fragment.
        for (int i = 0; i < 20 && w.getCurrentFragment() == question; i++) {
            Thread.sleep(50);
            idle(w);
        }
        assertTrue(w.getCurrentFragment() != question);  // the next question

        View screen = w.getCurrentFragment().requireView();
        long t = SystemClock.uptimeMillis();   // the learner leaves the test
        // A back key down and up pair is sent to the question's view, as a hardware back press
        // would arrive.
        screen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        screen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        idle(w);
        assertTrue(w.isFinishing());
        // The game's result code and intent are passed to the splash activity by hand, since the
        // two activities were built separately.
        shadowOf(a).receiveResult(game.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        idle(a);
        // The result moves the pager from 23 to 24, where the placement end page sits.
        assertEquals(24, h.pager.getCurrentItem());
        assertTrue(page(a) instanceof PlacementEndScreen);
        // The congratulation text must contain the difficulty the placement test instance holds
        // after the answer.
        String level = String.valueOf(PlacementTest.getInstance(a).getDifficulty());
        assertTrue(((TextView) view(a, ResourceIds.congratsText)).getText().toString().contains(level));
        tap(a, view(a, ResourceIds.placementEndButton));
        int next = h.pager.getCurrentItem();
        // Both 25 and 26 are accepted, and the failure message names the page actually reached.
        assertTrue("result goes to trial offer or on: " + next, next == 25 || next == 26);
    }

    /**
     * Searches depth first from v for the first TextView whose text equals s exactly, and returns
     * null when none matches. contentEquals compares any CharSequence, spans included, by its
     * characters.
     */
    static View text(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = text(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }
}
