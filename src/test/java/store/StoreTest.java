package store;

import static dialogs.DialogsTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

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
import app.res2.StringIds;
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

    /** A tap as a finger gives it: down and up in the middle of the view, at its laid-out size. */
    static void tap(android.view.View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void returningUsersStoreListsThePlansAndTheLifetimePriceAndAnUnpaidLifetimeEndsNotBought() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // a locked card's unlock button opens the store on the course's plans
        org.greenrobot.eventbus.EventBus.getDefault().post(new events.GameEvent(3));
        idle();
        StoreCoursesFragment courses = find(main.getSupportFragmentManager(), StoreCoursesFragment.class);
        RecyclerView list = courses.getView().findViewById(ResourceIds.Cl);
        app.ui.StoreAdapter rows = (app.ui.StoreAdapter) list.getAdapter();
        int lifetime = -1, plans = 0;
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.items.get(i).getLifetimeProduct() != null) lifetime = i;
            if (rows.items.get(i).getOffer() != null && rows.items.get(i).getOffer().hasPrice()) plans++;
        }
        assertTrue("plans with prices", plans >= 3);
        list.scrollToPosition(lifetime);
        idle();
        android.view.View row = list.findViewHolderForAdapterPosition(lifetime).itemView;
        assertEquals("\u20ac149.99", ((android.widget.TextView) row.findViewById(R.id.storeItemPrice)).getText().toString());

        // bought from the bottom bar: the store's sheet opens and the user leaves it unpaid; the
        // purchase is released each time, so the next one starts too
        row.performClick();
        idle();
        BillingManager billing = BillingManager.getInstance(main);
        for (int i = 0; i < 2; i++) {
            tap(main.findViewById(ResourceIds.Pl));
            assertTrue(billing.purchaseInProgress);
            idle();
            assertFalse(billing.purchaseInProgress);
        }
        assertFalse(app.billing.SubscriptionManager.getInstance(main).getActiveLifetimeStatus().isPresent());
        // a product the store doesn't answer releases the purchase as well
        billing.startLifetimePurchase(main, new com.norvotix.utils.ProductPurchase());
        idle();
        assertFalse(billing.purchaseInProgress);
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

        // Buying the package that comes selected from the buy button under the list, with the
        // unpaid billing: nothing is granted, the flow is released.
        BillingManager billing = BillingManager.getInstance(main);
        int[] before = new CountStats().getCounts(main);
        assertTrue(packages.getHints().get(0).isSelected());
        TextView buy = shop.getView().findViewById(ResourceIds.headerButton);
        assertEquals(main.getString(StringIds.buyButton), buy.getText().toString());
        touch(buy);
        assertTrue(billing.purchaseInProgress);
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
