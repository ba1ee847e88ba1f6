package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.billing.CompletedCourses;
import app.res2.ResourceIds;
import app.res2.StringIds;
import localserver.LocalServer;

/** The dialogs MainActivity opens, answering taps on their buttons as the window laid them out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class DialogsTest {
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

    static void idle() {
        // longer than the dialogs' 250 ms slide
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * A finger's tap: down and up at the view's centre, given to its window's root as the screen
     * does, so the view must be shown, laid out with a size and on top where it is drawn.
     */
    public static void tap(View v) {
        touch(v);
        idle();
    }

    /** The tap's touches alone, for what the tap starts before the app's posted work runs. */
    public static void touch(View v) {
        assertTrue(v + " shown", v.isShown());
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(v + " laid out", v.getWidth() > 0 && v.getHeight() > 0);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown view whose text is the given one. */
    public static View find(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static MainActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).select(15);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static View moreRow(MainActivity main, int label) {
        if (main.bottomNavigation.getSelectedItemId() != R.id.nav_settings) {
            main.bottomNavigation.setSelectedItemId(R.id.nav_settings);
            idle();
        }
        View row = find(main.getWindow().getDecorView(), main.getString(label));
        assertNotNull(main.getString(label), row);
        return row;
    }

    @Test
    public void theRatePromptsAnswerTheirButtons() {
        // A learner who first opened the app two days ago is asked at the start.
        AppPreferences.setFirstOpenAppTimestamp(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 2 * 86400000L);
        MainActivity main = launch();
        Dialog asked = shown();
        tap(asked.findViewById(ResourceIds.optionTwoLayout));   // send feedback
        assertFalse(asked.isShowing());
        assertEquals(-1L, AppPreferences.getFirstOpenAppTimestamp(main));

        // The More hub's rate row asks again: "not now" offers the other way to tell, rating
        // asks for the review.
        tap(moreRow(main, StringIds.help_rate_the_app));
        app.settings.MoreFragment more = (app.settings.MoreFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        Dialog rate = shown();
        tap(rate.findViewById(ResourceIds.cancelLayout));
        assertFalse(rate.isShowing());
        assertNotNull(shown().findViewById(ResourceIds.doLaterButton));
        tap(moreRow(main, StringIds.help_rate_the_app));
        tap(shown().findViewById(ResourceIds.okButton));
        assertTrue(more.needsReload);
    }

    @Test
    public void promoCodeDialogCancelsOrSubmitsAndItsAnswerClosesOnOk() {
        MainActivity main = launch();
        tap(moreRow(main, StringIds.m_account_code_activate));
        Dialog promo = shown();
        assertNotNull(find(promo.getWindow().getDecorView(), main.getString(StringIds.promoCodeTitle)));
        tap(promo.findViewById(ResourceIds.cancelLayout));
        assertFalse(promo.isShowing());

        tap(moreRow(main, StringIds.m_account_code_activate));
        promo = shown();
        EditText code = promo.findViewById(ResourceIds.codeInput);
        tap(code);
        code.setText("NOT-A-CODE");
        tap(promo.findViewById(ResourceIds.submitButton));
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == promo; i++) idle();
        Dialog answer = shown();
        assertNotNull(find(answer.getWindow().getDecorView(), main.getString(StringIds.promoCodeInvalid)));
        tap(answer.findViewById(ResourceIds.messageOkLayout));
        assertFalse(answer.isShowing());
    }

    @Test
    public void aMessageDialogShowsAgainOnTheSameInstance() {
        MainActivity main = launch();
        MessageDialog2 dialog = new MessageDialog2(main);
        dialog.show("Title", "Message", "Yes", "No", true);
        idle();
        dialog.showPremium();   // a second show on the same Dialog, no recreate
        idle();
        assertNotNull(find(shown().getWindow().getDecorView(), main.getString(StringIds.premiumAccept)));
    }
}
