package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;

import app.billing.SubscriptionManager;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.ui.StoreAdapter;
import localserver.LocalServer;

/** Restore and history, the flowers subscription and the family plan, from the app's own routes. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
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
        BillingManager.instance = null;
        SubscriptionManager.sharedInstance = null;
        BillingClient.setTestPurchases("inapp", null);
        BillingClient.setTestPurchases("subs", null);
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
    }

    private static void signIn(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret-123");
        if (auth.getCurrentUser() == null) auth.signInWithEmailAndPassword(email, "secret-123");
        assertNotNull(auth.getCurrentUser());
    }

    /** The store as a locked item opens it (showUnlockScreen); its first page lists this course's plans. */
    private static MainActivity storeTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showUnlockScreen();
        StoreTest.idle();
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return main;
    }

    /** A tap as TouchFadeListener reads it: down, then up inside the view. */
    private static void tap(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        StoreTest.idle();
    }

    private static String shownText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void restoreReadsHistoryClearsTrialOfferAndGrantsNothingUnverified() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new app.notify.SubscriptionManager(ctx).startTrial();   // a pushed free-trial offer
        assertEquals(6, new app.notify.SubscriptionManager(ctx).getSubscriptionState());
        BillingClient.setTestPurchases("subs", Collections.singletonList(new Purchase(new JSONObject()
                .put("orderId", "GPA.1").put("productId", "com.fel.all.subscription").put("purchaseToken", "t-1")
                .put("purchaseState", 1).put("purchaseTime", System.currentTimeMillis()).toString(), "c2ln")));

        BillingManager.getInstance(ctx).refreshAfterStart(2);   // as after sign-in and sign-out
        StoreTest.idle();
        // the history is read on an AsyncTask; its result reaches the main thread after that
        for (int i = 0; i < 20 && !AppPreferences.getAllUserPurchases(ctx).contains("com.fel.all.subscription"); i++) StoreTest.idle();

        assertTrue(AppPreferences.getAllUserPurchases(ctx).contains("com.fel.all.subscription"));
        // Someone who bought before gets no free trial; the restored purchase waits for the server.
        assertEquals(0, AppPreferences.getOneSignalValue(ctx, "trial"));
        assertEquals(1, new app.notify.SubscriptionManager(ctx).getOfferType(ctx));   // a win-back offer
        assertFalse(SubscriptionManager.getInstance(ctx).isCurrentStatusActive(AppUtils.getResolvedValue(ctx, true)));
    }

    @Test
    public void flowersSubscriptionNeedsSignInAndBalanceThenTheServerDecides() {
        MainActivity main = storeTab();
        StoreCoursesFragment courses = StoreTest.find(main.getSupportFragmentManager(), StoreCoursesFragment.class);
        RecyclerView list = courses.getView().findViewById(ResourceIds.Cl);
        StoreAdapter rows = (StoreAdapter) list.getAdapter();
        int flowers = -1;
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.items.get(i).getType() == 4 && rows.items.get(i).getPurchaseState() != null) flowers = i;
        }
        assertTrue("a flowers row", flowers >= 0);
        list.scrollToPosition(flowers);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(flowers).itemView.performClick();
        View buy = main.findViewById(ResourceIds.Pl);

        tap(buy);   // signed out: asked to sign in
        assertEquals(main.getString(StringIds.I2), shownText(ResourceIds.message));

        signIn("flowers@example.com");
        tap(buy);   // no flowers earned yet: the shortfall is shown, nothing is asked of the server
        assertEquals(AppUtils.htmlToSpanned(main.getString(StringIds.i3, "20000", "0")).toString(),
                shownText(ResourceIds.messageBodyText));

        AppPreferences.addFlowers(main, 20000);
        tap(buy);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));   // subscribe
        StoreTest.idle();
        // The stand-in server refuses: its message is shown and the course stays locked.
        assertEquals(AppUtils.htmlToSpanned(AppUtils.getErrorMessage(main, 1)).toString(),
                shownText(ResourceIds.messageBodyText));
        assertFalse(SubscriptionManager.getInstance(main).hasActiveCourseAccess(AppUtils.getResolvedValue(main, true)));
    }

    @Test
    public void familyPlanListsInvitesAndRemovesMembers() throws Exception {
        signIn("owner@example.com");
        MainActivity main = storeTab();
        StoreCoursesFragment courses = StoreTest.find(main.getSupportFragmentManager(), StoreCoursesFragment.class);
        // What the owned family plan's "manage" row opens.
        Method open = StoreCoursesFragment.class.getDeclaredMethod("openDocument", String.class);
        open.setAccessible(true);
        open.invoke(courses, "family-doc-1");
        StoreTest.idle();
        FamilySharingFragment family = StoreTest.find(main.getSupportFragmentManager(), FamilySharingFragment.class);
        RecyclerView members = family.getView().findViewById(ResourceIds.members_list);
        assertEquals(1, members.getAdapter().getItemCount());   // you, the owner

        tap(family.getView().findViewById(ResourceIds.invite_button));
        Dialog invite = ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(ResourceIds.emailInput)).setText("kid@example.com");
        tap(invite.findViewById(ResourceIds.sendButton));
        waitForMembers(family, 2);

        members = family.getView().findViewById(ResourceIds.members_list);
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        members.suppressLayout(false);
        members.layout(0, 0, 1080, 1920);
        tap(members.findViewHolderForAdapterPosition(1).itemView.findViewById(ResourceIds.removeButton));
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.positiveButton));
        waitForMembers(family, 1);
        assertEquals(0, new JSONObject(AppPreferences.getFamilyMembers(main, "family-doc-1")).getJSONArray("members").length());
    }

    private static void waitForMembers(FamilySharingFragment family, int count) {
        for (int i = 0; i < 50; i++) {
            StoreTest.idle();
            RecyclerView members = family.getView().findViewById(ResourceIds.members_list);
            if (members.getAdapter().getItemCount() == count) return;
        }
        assertEquals(count, ((RecyclerView) family.getView().findViewById(ResourceIds.members_list)).getAdapter().getItemCount());
    }
}
