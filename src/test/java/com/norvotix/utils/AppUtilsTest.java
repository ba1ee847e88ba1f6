/*
 * Checks AppUtils helpers under Robolectric. They parse the e-mail check reply into a
 * SpellCheckResult, map the shadowed connectivity state to an integer network type, decide
 * free-trial eligibility from the stored subscription purchases, and resolve favourites into
 * levels to download. The subs purchase list and the BillingManager singleton are cleared after
 * each test, so purchases set in one test do not carry into the next.
 */
package com.norvotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;

import app.billing.GameProgress;
import entities.SpellCheckResult;

/** The rules the jobs rest on: the e-mail check reply, the network state, free-trial eligibility. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @After
    public void clearPurchases() {
        BillingClient.setTestPurchases("subs", null);
        BillingManager.instance = null;
    }

    private static String reply(String code, String didYouMean) {
        return "{\"debounce\":{\"email\":\"a@b.nl\",\"code\":\"" + code + "\",\"send_transactional\":\"1\","
                + "\"did_you_mean\":\"" + didYouMean + "\"},\"success\":\"1\"}";
    }

    @Test
    public void emailCheckReplyGivesStatusCodeAndSuggestion() {
        SpellCheckResult valid = AppUtils.parseDebounceResponse(reply("5", ""));
        // A success reply with code 5 is expected to give status 1 and sub-code 1 alongside the
        // code itself.
        assertEquals(1, valid.getStatus());
        assertEquals(5, valid.getCode());
        assertEquals(1, valid.getSubCode());
        assertEquals("", valid.getSuggestion());

        SpellCheckResult suggested = AppUtils.parseDebounceResponse(reply("1", "a@gmail.com"));
        assertEquals(1, suggested.getCode());
        assertEquals("a@gmail.com", suggested.getSuggestion());

        // A reply with success 0 and no debounce object still yields a result: status 0 and an
        // empty suggestion rather than null.
        SpellCheckResult broken = AppUtils.parseDebounceResponse("{\"success\":\"0\"}");
        assertEquals(0, broken.getStatus());
        assertEquals("", broken.getSuggestion());
    }

    @Test
    public void networkStateIsOfflineOrMobileData() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);

        // With no active network info, getNetworkType returns 0.
        shadow.setActiveNetworkInfo(null);
        assertEquals(0, AppUtils.getNetworkType(ctx));

        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The capabilities are attached to the active network. With only the cellular transport
        // present, the result is 1.
        shadow.setNetworkCapabilities(cm.getActiveNetwork(), mobile);
        assertEquals(1, AppUtils.getNetworkType(ctx));

        // Adding Wi-Fi to the same capabilities object, with cellular still present, changes the
        // result to 3.
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(3, AppUtils.getNetworkType(ctx));
    }

    @Test
    public void freeTrialIsOfferedOnlyWithoutAPurchaseHistory() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String product = "com.fel.all.subscription.12month";
        // With no stored purchases, the product is still eligible for the freetrial offer.
        assertTrue(AppPreferences.isNotInPurchases(ctx, product, "freetrial"));

        BillingClient.setTestPurchases("subs", Collections.singletonList(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"" + product + "\",\"purchaseState\":1,"
                        + "\"purchaseToken\":\"t1\",\"acknowledged\":true}", "sig")));
        // The query is asynchronous. The loop below idles the main looper and sleeps 25 ms, at
        // most 40 times (about one second of wall time), until the purchases are stored.
        BillingManager.getInstance(ctx).querySubscriptionsAsync(AppUtils.getAllSubscriptionIds(), 0);
        for (int i = 0; i < 40 && AppPreferences.getAllUserPurchases(ctx) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // Once the purchase is stored, both "freetrial" and "FreeTrial3" are refused for that
        // product, while "30off" is still offered.
        assertFalse(AppPreferences.isNotInPurchases(ctx, product, "freetrial"));
        assertFalse(AppPreferences.isNotInPurchases(ctx, product, "FreeTrial3"));
        assertTrue(AppPreferences.isNotInPurchases(ctx, product, "30off"));
    }

    @Test
    public void favouritesNotDownloadedGiveTheirLevelsToDownload() throws Exception {
        // phrase 3 of course 15 is in level 1, not downloaded yet; the download screen fetches that phrase level
        Context ctx = RuntimeEnvironment.getApplication();
        new GameProgress(ctx).setState(15, 3, 1, 1, 5);
        ArrayList<Object> favourites = new ArrayList<>(Collections.singletonList(new int[]{3, 3}));
        // getSecondaryIds maps the favourite {3, 3} to level 1, the level recorded by setState
        // above.
        assertEquals(1, AppUtils.getSecondaryIds(ctx, 15, favourites).get(0).getLevel());
        // Clearing the singleton makes getInstance build a new downloader for this test.
        ResourceDownloader.instance = null;
        ResourceDownloader.getInstance(ctx, false).downloadLevelsBatch(15, AppUtils.getCombinedIds(ctx, 15, favourites));
        // The batch download finishes in the background. This loop polls up to 200 times at 25 ms
        // (about five seconds), idling the main looper between polls, until the stored state for
        // (15, 3, 1) reads 1.
        for (int i = 0; i < 200 && new GameProgress(ctx).storedState(15, 3, 1) != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, new GameProgress(ctx).storedState(15, 3, 1));
    }
}
