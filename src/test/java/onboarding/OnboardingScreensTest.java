/*
 * Tests the onboarding's plan page and the links between its sign-in pages. Taps here go through
 * DialogsTest.tap, which takes only a view, so an explicit idle follows each tap to let the page
 * settle. Before each test the billing and subscription singletons are nulled and the test
 * purchases of both kinds are set to null, so the plan page starts unpaid.
 */
package onboarding;

import static dialogs.DialogsTest.tap;
import static onboarding.OnboardingFlowTest.host;
import static onboarding.OnboardingFlowTest.idle;
import static onboarding.OnboardingFlowTest.page;
import static onboarding.OnboardingFlowTest.start;
import static onboarding.OnboardingFlowTest.tapRow;
import static onboarding.OnboardingFlowTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.billing.SubscriptionManager;
import app.res.ViewIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import localserver.LocalServer;

/** The onboarding's plan page and its sign-in pages, tapped as the pages lay their controls out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OnboardingScreensTest {
    /**
     * The per-class local server runs as in the other onboarding tests, with its address set
     * before any activity starts.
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

    @Before
    public void unpaid() {
        // Nulls both singletons together with the "inapp" and "subs" test purchases, so no earlier
        // test's purchase carries into this one.
        BillingManager.instance = null;
        SubscriptionManager.sharedInstance = null;
        BillingClient.setTestPurchases("inapp", null);
        BillingClient.setTestPurchases("subs", null);
    }

    private static String label(SplashActivity a) {
        // The buy button's label tells which plan is picked: it reads the continue string for the
        // monthly plan and other text for the yearly one.
        return ((TextView) view(a, ResourceIds.buttonLabel)).getText().toString();
    }

    @Test
    public void planPagePicksAPlanAndItsBuyButtonStaysUnpaid() {
        SplashActivity a = start();
        OnboardingPagerFragment h = host(a);
        // At most 10 steps to reach page 4, picking row 0 on the language and course pages along
        // the way.
        for (int step = 0; step < 10 && h.pager.getCurrentItem() != 4; step++) {
            int i = h.pager.getCurrentItem();
            if (i == 1) tapRow(a, app.R.id.recycler_view, 0);   // native language
            if (i == 2) tapRow(a, ResourceIds.courseList, 0);   // course
            // As in walkTo, backButton moves forward while the skip button is shown.
            tap(h.skipButton.isShown() ? h.backButton : h.nextButton);
            idle(a);
        }
        assertTrue(page(a) instanceof OnboardingOfferFragment);
        String monthly = a.getString(StringIds.continueText);
        // The yearly plan comes preselected, so the label does not yet read the monthly continue
        // text.
        assertNotEquals(monthly, label(a));                     // the yearly plan comes picked: its trial
        tap(view(a, ResourceIds.monthlyPlan));
        assertEquals(monthly, label(a));
        tap(view(a, ResourceIds.yearlyPlan));
        assertNotEquals(monthly, label(a));

        tap(view(a, ResourceIds.buttonLabel));                  // buy the yearly plan
        idle(a);
        // With no purchase available the pager stays on page 4, and course access stays inactive.
        assertEquals(4, h.pager.getCurrentItem());
        assertFalse(SubscriptionManager.getInstance(a).hasActiveCourseAccess(AppUtils.getResolvedValue(a, true)));

        // The terms link must start a VIEW intent whose address ends in /termsapp.
        tap(view(a, ResourceIds.termsLink));
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString().endsWith("/termsapp"));
    }

    @Test
    public void signInPagesLeadWhereTheirButtonsSay() {
        SplashActivity a = start();
        OnboardingPagerFragment h = host(a);
        tap(view(a, ViewIds.skipText));                         // "I have an account" on the intro
        idle(a);
        assertTrue(page(a) instanceof OnboardingSignInFragment);
        tap(view(a, ResourceIds.signInOtherButton));
        idle(a);
        assertTrue(page(a) instanceof OnboardingRegisterFragment);
        tap(view(a, ResourceIds.login_button));
        idle(a);
        // The register page's login button moves the pager to page 17.
        assertEquals(17, h.pager.getCurrentItem());
        tap(view(a, ResourceIds.signInAltButton));
        idle(a);
        assertTrue(page(a) instanceof app.onboarding.SignInFragment);

        // The e-mail form's password shows its letters from the eye at the field's end.
        EditText password = (EditText) view(a, ViewIds.passwordInput);
        password.setText("secret12");
        int[] at = new int[2];
        password.getLocationOnScreen(at);
        // The touch point is in screen coordinates, 4 px left of the right padding edge at half
        // height. A field at x 20 that is 360 wide with 48 padding gives x = 20 + 360 - 48 - 4 =
        // 328.
        float x = at[0] + password.getWidth() - password.getPaddingRight() - 4, y = at[1] + password.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            // Each event is shifted back into the field's own coordinates, which
            // dispatchTouchEvent on the view expects; the net x is width - paddingRight - 4.
            e.offsetLocation(-at[0], -at[1]);
            password.dispatchTouchEvent(e);
        }
        // HideReturnsTransformationMethod is the transformation that shows a password's letters.
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        tap(view(a, ViewIds.linkText));                         // terms and privacy: the consent page
        idle(a);
        // The link moves the pager to page 16.
        assertEquals(16, h.pager.getCurrentItem());
    }
}
