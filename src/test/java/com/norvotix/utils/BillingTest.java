/*
 * Drives BillingManager and SubscriptionManager through refreshAfterStart, with purchases injected
 * by BillingClient.setTestPurchases and the subscription status written to Firestore. Before each
 * test, both singletons and both injected purchase lists are reset. After the refresh, the tests
 * idle the main looper with real sleeps so that background work can land. The first test checks
 * that the game package raises the CountStats counts by its configured prices, that its signature
 * is refused, and that the course unlocks only once a status document exists. The second checks
 * that with no purchases nothing unlocks and the counts stay the same.
 */
package com.norvotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.billing.CountStats;
import app.billing.SubscriptionManager;
import app.config.GamePackagesConfig;
import app.media.RemoteConfigReader;

/**
 * Purchases and entitlement from the app's start: purchases only come from the billing stand-in's
 * test hook, access only from the server status the app listens to.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Context ctx;

    @Before
    public void reset() {
        ctx = RuntimeEnvironment.getApplication();
        // Marks the first start as already done, so each test runs as a later start of the app.
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        BillingManager.instance = null;
        SubscriptionManager.sharedInstance = null;
        BillingClient.setTestPurchases("inapp", null);
        BillingClient.setTestPurchases("subs", null);
    }

    /**
     * Each of the four passes advances the main looper's clock by one second and then sleeps 100
     * ms. Posted work gets about four simulated seconds and other threads about 0.4 real seconds.
     */
    private static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Builds an unacknowledged purchase in state 0 with the token "token-" plus the SKU, stamped
     * with the current time. The signature string is fixed for every purchase.
     */
    private static Purchase purchase(String sku) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.0001").put("productId", sku)
                .put("purchaseToken", "token-" + sku).put("purchaseState", 0).put("acknowledged", false)
                .put("purchaseTime", System.currentTimeMillis()).toString(), "c2lnbmF0dXJl");
    }

    /** Catalogue and purchases loaded as the app does after sign-in or sign-out (refreshAfterStart). */
    private Context startAndRestore() {
        BillingManager.getInstance(ctx).refreshAfterStart(2);
        idle();
        return ctx;
    }

    @Test
    public void testPurchasesAreAcknowledgedGrantedAndServerStatusUnlocksAccess() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        Purchase hints = purchase("com.fel.all.gamepackage1");
        BillingClient.setTestPurchases("inapp", Collections.singletonList(hints));
        BillingClient.setTestPurchases("subs", Collections.singletonList(purchase("com.fel.all.subscription")));
        // Counts are taken before the refresh so that the grant can be checked as a difference.
        int[] before = new CountStats().getCounts(ctx);

        Context main = startAndRestore();

        // The game package is acknowledged, consumed, then granted.
        GamePackagesConfig config = new RemoteConfigReader().getGamePackagePrices(main);
        // Polls up to 20 times, each idle() being about four simulated seconds, until the first
        // count moves from its earlier value.
        for (int i = 0; i < 20 && new CountStats().getCounts(main)[0] == before[0]; i++) idle(); // the purchases are read on an AsyncTask
        int[] after = new CountStats().getCounts(main);
        // Each count must grow by exactly the matching entry of gamePackage1Prices, so the package
        // is granted once and not twice.
        assertEquals(before[0] + config.gamePackage1Prices[0], after[0]);
        assertEquals(before[1] + config.gamePackage1Prices[1], after[1]);
        // A purchase update must carry a signature the app's key verifies; the app holds no real
        // key, so such an update is never granted.
        assertFalse(BillingManager.getInstance(main).verifyPurchaseSignature(hints.getOriginalJson(), hints.getSignature()));

        // The subscription purchase alone unlocks nothing: access waits for the server status.
        SubscriptionManager status = SubscriptionManager.getInstance(main);
        // The same resolved course value is used for the checks before and after the status is
        // written.
        int course = AppUtils.getResolvedValue(main, true);
        assertFalse(status.isCurrentStatusActive(course));

        // The server writes the verified status; the app copies it and grants access.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        long now = System.currentTimeMillis();
        Map<String, Object> row = new HashMap<>();
        // This is the status row the app copies. Its dates make it current: it started 60000 ms (a
        // minute) ago and ends 30 × 86400000 ms (30 days) ahead.
        row.put("course_id", 0);
        row.put("access_type", 1);
        row.put("buy_from", 1);
        row.put("product_id", "com.fel.all.subscription");
        row.put("period", 12);
        row.put("purchase_status", 1);
        row.put("auto_renewing", true);
        row.put("start_date", now - 60000L);
        row.put("end_date", now + 30L * 86400000L);
        // The document path is keyed by the user id of the anonymous user signed in at the start
        // of the test.
        FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(AppUtils.getUserId(main, user)).collection("access").document("sub1").set(row);
        // One idle() gives the app time to pick up the written document before the access checks
        // run.
        idle();
        assertTrue(status.isCurrentStatusActive(course));
        assertTrue(status.hasActiveCourseAccess(course));
    }

    @Test
    public void unpaidAnswerKeepsTheLock() {
        FirebaseAuth.getInstance().signInAnonymously();
        // With no injected purchases, the count read before the refresh is the baseline the last
        // assertion compares against.
        int[] before = new CountStats().getCounts(ctx);
        Context main = startAndRestore();

        SubscriptionManager status = SubscriptionManager.getInstance(main);
        int course = AppUtils.getResolvedValue(main, true);
        assertFalse(status.isCurrentStatusActive(course));
        assertFalse(status.hasActiveCourseAccess(course));
        // getLifetimeProduct returns an Optional, which must stay empty.
        assertFalse(status.getLifetimeProduct().isPresent());
        assertEquals(before[0], new CountStats().getCounts(main)[0]);
    }
}
