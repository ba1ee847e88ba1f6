/*
 * Sets up a lapsed subscriber and checks that MainActivity shows them the shake offer sheet with
 * the discounted yearly plan. The local server is started once for the class with country NL, and
 * its address is published under the system property before any activity starts. The test installs
 * a remote-config template and a billing history, runs one first start through SplashActivity,
 * then opens MainActivity twice as a returning user. It reads the offer from the sheet's
 * arguments. After each test, reset clears both static test hooks, so the template and the old
 * purchase cannot leak into another test class.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.ProductPurchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import localserver.LocalServer;

/** The shake offer from the main screen: an unpaid user who once subscribed is offered the year 30% off. */
@RunWith(RobolectricTestRunner.class)
public class OfferShownTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // Set once for the whole class, so every test here sees NL, the same country the
        // remote-config template lists.
        server.setCountry("NL");
        // The URL takes the port from getPort after start(0), so it follows whatever port the
        // server actually bound.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void reset() {
        // Passing null clears the hook, so later tests run with no template and no subscription
        // history.
        FirebaseRemoteConfig.setTestTemplate(null);
        BillingClient.setTestPurchases("subs", null);
    }

    /**
     * Each of the five rounds advances the main looper's clock by 1 s and runs the tasks then due.
     * It then sleeps 200 ms of real time, so work on other threads can finish and post back, and
     * the next round runs what they posted: 5 s of looper time for about 1 s of wall time.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aLapsedSubscriberIsOfferedTheDiscountedYearOnTheMainScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The "GooglePlay" key lists NL, matching the country the server reports.
        FirebaseRemoteConfig.setTestTemplate(Collections.singletonMap("GooglePlay", "{\"countries\":[\"NL\"]}"));
        // The purchase time is 400 days back: 400 × 86,400,000 ms = 34,560,000,000 ms, more than a
        // year ago.
        BillingClient.setTestPurchases("subs", Collections.singletonList(new Purchase(new JSONObject()
                .put("orderId", "GPA.0002").put("productId", "com.fel.one.subscription").put("purchaseToken", "old-token")
                .put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis() - 400L * 86400000L).toString(), "c2lnbmF0dXJl")));

        // First start: onboarding loads the catalogue and the purchase history.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle();
        // A returning user: the first session fetches the remote config and the country, the second offers.
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Up to 20 extra rounds while the stored country is still empty; the loop stops as soon as
        // it arrives.
        for (int i = 0; i < 20 && AppPreferences.getCountryCode(ctx).isEmpty(); i++) idle(); // the country comes over HTTP
        // A third activity instance; its setup is the second MainActivity session, the one
        // expected to show the offer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("AdShakeOfferFragment");
        assertNotNull("shake offer shown", sheet);
        // The first offer of the lapsed-subscriber list: the course's year at 30% off, priced by the store.
        ProductPurchase.OfferDetail offer = ((ProductPurchase.OfferHolder) sheet.requireArguments().getSerializable("product")).getOffer();
        assertEquals("com.fel.one.subscription", offer.getProductId());
        // The default price is 59,990,000 micros, that is 59.99, and 59.99 × 0.70 = 41.993, shown
        // as €41.99 for the 30off offer on the p12m base plan.
        assertEquals("p12m 30off \u20ac41.99 59990000", offer.getBasePlan() + " " + offer.getOffer() + " "
                + offer.getFormattedPrice() + " " + offer.getDefaultPriceAmountMicros());
    }
}
