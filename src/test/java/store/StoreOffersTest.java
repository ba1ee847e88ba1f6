package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import java.util.HashMap;
import java.util.Map;

import app.billing.SubscriptionManager;
import app.res2.ResourceIds;
import app.res2.StringIds;
import dialogs.DialogsTest;
import localserver.LocalServer;
import onboarding.OfferFragment;
import onboarding.OnboardingPagerFragment;
import onboarding.OnboardingTest;

/** Which offer the app picks, and what access the server's status gives, case by case. */
@RunWith(RobolectricTestRunner.class)
public class StoreOffersTest {
    private static final long DAY = 86400000L;
    private Context ctx;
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
        ctx = RuntimeEnvironment.getApplication();
        BillingManager.instance = null;
        SubscriptionManager.sharedInstance = null;
        BillingClient.setTestPurchases("inapp", null);
        BillingClient.setTestPurchases("subs", null);
    }

    /** The status row the server writes for a verified store subscription. */
    private void serverStatus(String doc, int course, int months, int state, long startDate, long endDate) {
        Map<String, Object> row = new HashMap<>();
        row.put("course_id", course);
        row.put("access_type", 1);
        row.put("buy_from", 1);
        row.put("product_id", course == 0 ? "com.fel.all.subscription" : "com.fel.one.subscription");
        row.put("period", months);
        row.put("purchase_status", state);
        row.put("auto_renewing", true);
        row.put("start_date", startDate);
        row.put("end_date", endDate);
        FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(AppUtils.getUserId(ctx, FirebaseAuth.getInstance().getCurrentUser()))
                .collection("access").document(doc).set(row);
        StoreTest.idle();
    }

    @Test
    public void offerChoiceFollowsPushedOffersAndTheServerStatus() {
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        FirebaseAuth.getInstance().signInAnonymously();
        BillingManager.getInstance(ctx).refreshAfterStart(2);
        StoreTest.idle();
        SubscriptionManager status = SubscriptionManager.getInstance(ctx);
        app.notify.SubscriptionManager offers = new app.notify.SubscriptionManager(ctx);
        int course = AppUtils.getResolvedValue(ctx, true);
        long now = System.currentTimeMillis();

        // Unpaid, nothing pushed: no offer.
        assertEquals(0, offers.getOfferType(ctx));
        assertEquals(0, offers.getSubscriptionState());
        assertFalse(offers.shouldShowOffer());
        // A pushed free trial is offered; a pushed lifetime offer replaces it.
        offers.startTrial();
        assertEquals(6, offers.getSubscriptionState());
        assertTrue(offers.shouldShowOffer());
        offers.startLifetimeOffer(30);
        assertEquals(5, offers.getSubscriptionState());
        assertEquals(0, AppPreferences.getOneSignalValue(ctx, "trial"));

        // The server's status for one store subscription of this course, as it changes: a
        // period of at most 21 days (a trial) gets the last-chance type, a monthly plan the
        // upgrade type, a yearly plan the long-term type.
        serverStatus("sub", course, 1, 1, now - DAY, now + 6 * DAY);
        assertTrue(status.hasActiveCourseAccess(course));
        assertEquals(3, offers.getOfferType(ctx));
        serverStatus("sub", course, 1, 1, now, now + 300 * DAY);
        assertTrue(status.hasActiveCourseAccess(course));
        assertEquals(2, offers.getOfferType(ctx));
        serverStatus("sub", course, 12, 1, now, now + 400 * DAY);
        assertEquals(4, offers.getOfferType(ctx));
        // Cancelled, it stays open for the period paid; once the store ends it, it opens nothing.
        serverStatus("sub", course, 12, 2, now, now + 400 * DAY);
        assertTrue(status.isCurrentStatusActive(course));
        serverStatus("sub", course, 12, 0, now, now + 400 * DAY);
        assertFalse(status.isCurrentStatusActive(course));
        // An all-courses plan opens every course and is offered nothing.
        serverStatus("all", 0, 12, 1, now, now + 200 * DAY);
        assertTrue(status.hasActiveCourseAccess(course));
        assertTrue(status.isCurrentStatusActive(course + 1));
        assertEquals(0, offers.getOfferType(ctx));
    }

    private static void tap(View v) {
        DialogsTest.tap(v);
        StoreTest.idle();
    }

    @Test
    public void planPickerOnTheOnboardingPaywallListsPlansAndAPickedPlanStaysUnpaid() throws Exception {
        // The first start's onboarding, walked as a user does up to its paywall page (12).
        Method start = OnboardingTest.class.getDeclaredMethod("start");
        Method walkTo = OnboardingTest.class.getDeclaredMethod("walkTo", SplashActivity.class, int.class);
        start.setAccessible(true);
        walkTo.setAccessible(true);
        SplashActivity a = (SplashActivity) start.invoke(null);
        walkTo.invoke(null, a, 12);
        OnboardingPagerFragment host = (OnboardingPagerFragment) a.getSupportFragmentManager().findFragmentByTag("onboarding_fragment");
        assertEquals(12, host.pager.getCurrentItem());
        OfferFragment paywall = StoreTest.find(a.getSupportFragmentManager(), OfferFragment.class);
        StoreTest.idle();

        tap(paywall.pickerButton);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView plans = picker.findViewById(ResourceIds.optionsList);
        // Yearly single and family plans, then the single plan's six- and three-month ones.
        assertEquals(4, plans.getAdapter().getItemCount());
        tap(picker.findViewById(ResourceIds.optionSwitch));
        assertTrue(paywall.familySwitch.isChecked());   // the paywall follows the free-trial choice

        tap(picker.findViewById(ResourceIds.restoreButton));   // buy the picked plan
        StoreTest.idle();
        // Billing answers unpaid: the flow is released and the paywall stays.
        for (int i = 0; i < 30 && paywall.billing.purchaseInProgress; i++) StoreTest.idle();
        assertFalse(paywall.billing.purchaseInProgress);
        assertEquals(12, host.pager.getCurrentItem());
        assertFalse(SubscriptionManager.getInstance(a).hasActiveCourseAccess(AppUtils.getResolvedValue(a, true)));

        // Closing the picker names the button again; the paywall's own continue buys its plan.
        tap(picker.findViewById(ResourceIds.closeText));
        assertFalse(picker.isShowing());
        assertEquals(a.getString(StringIds.morePlansLabel), paywall.pickerButton.getText().toString());
        DialogsTest.touch(paywall.getView().findViewById(ResourceIds.offerContinue));
        assertTrue(paywall.billing.purchaseInProgress);
        for (int i = 0; i < 30 && paywall.billing.purchaseInProgress; i++) StoreTest.idle();
        assertEquals(12, host.pager.getCurrentItem());
    }
}
