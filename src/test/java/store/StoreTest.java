package store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.billing.CountStats;
import app.res2.ResourceIds;
import hints.HintOption;
import hints.HintSection;

/** The store as MainActivity opens it: its hint shop page, the catalogue and an unpaid purchase. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void unpaid() {
        BillingManager.instance = null;
        BillingClient.setTestPurchases("inapp", null);
        BillingClient.setTestPurchases("subs", null);
    }

    static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void hintShopListsCatalogueAndUnpaidPurchaseEndsNotBought() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showPurchaseScreen(true);
        idle();

        HintShopFragment shop = find(main.getSupportFragmentManager(), HintShopFragment.class);
        assertNotNull(shop);
        // The catalogue from BillingManager.queryInApp leads: the four game packages.
        HintSection packages = shop.sections.get(0);
        assertEquals(4, packages.getHints().size());
        assertEquals("com.fel.all.gamepackage1", packages.getHints().get(0).getProductPurchase().getProductId());
        RecyclerView list = shop.getView().findViewById(ResourceIds.hintsList);
        assertEquals(shop.sections.size(), list.getAdapter().getItemCount());
        assertEquals(3, shop.sections.size());

        // Buying a package with the unpaid billing: nothing is granted, the flow is released.
        BillingManager billing = BillingManager.getInstance(main);
        int[] before = new CountStats().getCounts(main);
        HintOption first = packages.getHints().get(0);
        shop.onHintClicked(first.getHintType(), first);
        idle();
        assertFalse(billing.purchaseInProgress);
        assertArrayEquals(before, new CountStats().getCounts(main));
        assertArrayEquals(new int[]{0, 0}, AppPreferences.getPurchaseHintInform(main));

        // A later purchase is started, not refused.
        HintOption second = packages.getHints().get(1);
        shop.onHintClicked(second.getHintType(), second);
        assertTrue(billing.purchaseInProgress);
        idle();
        assertFalse(billing.purchaseInProgress);
        assertArrayEquals(before, new CountStats().getCounts(main));
    }
}
