/*
 * Runs store flows from the app's own screens and checks both what the user sees and what the
 * server holds afterwards. The flows covered are restore from billing history, a course
 * subscription paid with flowers, hints bought with flowers, and a family plan's invite, remove
 * and failure paths. Before each test, unpaid signs out, drops the billing and subscription
 * singletons, and clears test purchases, so no test inherits another's state. Dialog text is read
 * from the latest dialog shown, and database values through readValue. The flowers checks depend
 * on the count stored under ea/fl in the database, not only the count kept in preferences.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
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
import dialogs.DialogsTest;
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
        FirebaseAuth.getInstance().signOut();
        // Clearing the static instances means a test never starts with a manager left over from an
        // earlier test.
        BillingManager.instance = null;
        SubscriptionManager.sharedInstance = null;
        BillingClient.setTestPurchases("inapp", null);
        BillingClient.setTestPurchases("subs", null);
        // Marks the first start as done, since these tests open MainActivity directly and skip
        // onboarding.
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
        // Runs the path a locked item takes to open the store, then idles so its first page and
        // plan list are laid out.
        main.showUnlockScreen();
        StoreTest.idle();
        return main;
    }

    private static void tap(View v) {
        // Every tap is followed by idling, so dialogs and server answers the tap starts are in
        // place before the next assertion.
        DialogsTest.tap(v);
        StoreTest.idle();
    }

    private static String shownText(int id) {
        // Only dialogs built with this id can be read this way; if the latest dialog lacks it,
        // findViewById returns null and the call fails.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void restoreReadsHistoryClearsTrialOfferAndGrantsNothingUnverified() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // 6 is the state a pushed free-trial offer leaves, which the restore must later clear.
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
        // The restored product is recorded locally but grants no access, because the server has no
        // verified status for it.
        assertFalse(SubscriptionManager.getInstance(ctx).isCurrentStatusActive(AppUtils.getResolvedValue(ctx, true)));
    }

    @Test
    public void flowersSubscriptionNeedsSignInAndTheFlowersTheServerHolds() {
        new app.billing.CompletedCourses(RuntimeEnvironment.getApplication()).select(15); // the course onboarding chose
        MainActivity main = storeTab();
        StoreCoursesFragment courses = StoreTest.find(main.getSupportFragmentManager(), StoreCoursesFragment.class);
        RecyclerView list = courses.getView().findViewById(ResourceIds.Cl);
        StoreAdapter rows = (StoreAdapter) list.getAdapter();
        int flowers = -1;
        // Keeps the last row with type 4 and a purchase state, not the first.
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.items.get(i).getType() == 4 && rows.items.get(i).getPurchaseState() != null) flowers = i;
        }
        assertTrue("a flowers row", flowers >= 0);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view before it is looked up.
        list.scrollToPosition(flowers);
        StoreTest.idle();
        tap(list.findViewHolderForAdapterPosition(flowers).itemView);
        View buy = main.findViewById(ResourceIds.Pl);

        tap(buy);   // signed out: asked to sign in
        // While signed out, the buy button only shows the sign-in request.
        assertEquals(main.getString(StringIds.I2), shownText(ResourceIds.message));

        signIn("flowers@example.com");
        tap(buy);   // no flowers earned yet: the shortfall is shown, nothing is asked of the server
        // i3 is formatted with the price and the balance: 20000 flowers needed and 0 held.
        assertEquals(AppUtils.htmlToSpanned(main.getString(StringIds.i3, "20000", "0")).toString(),
                shownText(ResourceIds.messageBodyText));

        // 20000 earned here, of which the server holds 5000 so far: enough here, short at the
        // server, which refuses (code 2) and spends nothing
        DatabaseReference earned = FirebaseDatabase.getInstance().getReference("v1/users/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/ea/fl");
        earned.setValue(5000);
        StoreTest.idle();
        // Sets the local balance to the full 20000 after the server's 5000, so only the server's
        // count falls short.
        AppPreferences.setFlowers(main, 20000);
        tap(buy);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));   // subscribe
        StoreTest.idle();
        // Error code 2 is the server's refusal, and the user is shown its message.
        assertEquals(AppUtils.htmlToSpanned(AppUtils.getErrorMessage(main, 2)).toString(),
                shownText(ResourceIds.messageBodyText));
        int course = AppUtils.getResolvedValue(main, true);
        assertFalse(SubscriptionManager.getInstance(main).isCurrentStatusActive(course));
        // The refusal spends nothing: the database still holds 5000.
        assertEquals(5000L, ((Number) readValue(earned)).longValue());

        // once they reach the server, it spends them and writes a month of flowers access for the
        // course to the status the app listens to
        earned.setValue(20000);
        StoreTest.idle();
        tap(buy);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));
        // 20000 held − 20000 spent = 0 left in the database.
        assertEquals(0L, ((Number) readValue(earned)).longValue());
        // The access rows sit under app/subscription_v1/status/<uid>/access, the same path
        // StoreOffersTest writes server status to.
        java.util.List<com.google.firebase.firestore.DocumentSnapshot> access = FirebaseFirestore.getInstance()
                .collection("app").document("subscription_v1").collection("status")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("access").get().getResult().getDocuments();
        assertEquals(1, access.size());
        // buy_from 4 marks access paid with flowers, one row for the resolved course, with an end
        // date in the future.
        assertEquals(4, ((Number) access.get(0).get("buy_from")).intValue());
        assertEquals(course, ((Number) access.get(0).get("course_id")).intValue());
        assertTrue(((Number) access.get(0).get("end_date")).longValue() > System.currentTimeMillis());
    }

    @Test
    public void hintsBoughtWithFlowersAreGrantedOnlyForTheFlowersTheServerHolds() {
        signIn("hints@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showPurchaseScreen(true);   // the store's hint page
        StoreTest.idle();
        HintShopFragment shop = StoreTest.find(main.getSupportFragmentManager(), HintShopFragment.class);
        hints.HintOption option = null;
        for (hints.HintSection section : shop.sections)
            for (hints.HintOption o : section.getHints()) if (option == null && o.getHintType() != 2) option = o;
        // The local balance is enough, so only the server's count decides the outcome.
        AppPreferences.addFlowers(main, option.getRequiredFlowers());
        DatabaseReference earned = FirebaseDatabase.getInstance().getReference("v1/users/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/ea/fl");
        int[] before = new app.billing.CountStats().getCounts(main);

        // One flower short at the server: required − 1 is refused, and the not-enough title is
        // shown.
        earned.setValue(option.getRequiredFlowers() - 1);
        shop.onHintClicked(option.getHintType(), option);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));   // buy
        assertEquals(main.getString(StringIds.notEnoughFlowersTitle), shownText(ResourceIds.messageTitleText));

        // Exactly the required amount is enough: the check passes when the held count equals the
        // price.
        earned.setValue(option.getRequiredFlowers());
        shop.onHintClicked(option.getHintType(), option);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));
        assertEquals(main.getString(StringIds.purchaseSuccessTitle), shownText(ResourceIds.messageTitleText));
        assertEquals(0L, ((Number) readValue(earned)).longValue());
        Object granted = readValue(FirebaseDatabase.getInstance().getReference("v1/users/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/bo/hi/" + (option.getHintType() == 4 ? 1 : 2)));
        assertEquals(option.getHintCount(), ((Number) granted).intValue());
    }

    /** The value the stand-in server holds at ref. */
    private static Object readValue(DatabaseReference ref) {
        // A one-element array lets the anonymous listener write the result, since captured locals
        // must be effectively final.
        Object[] value = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener runs only while the looper idles; if it has not fired by then, or
        // onCancelled fired instead, null is returned.
        StoreTest.idle();
        return value[0];
    }

    /** What the owned family plan's "manage" row opens. */
    private static FamilySharingFragment openFamily(MainActivity main, String doc) throws Exception {
        StoreCoursesFragment courses = StoreTest.find(main.getSupportFragmentManager(), StoreCoursesFragment.class);
        Method open = StoreCoursesFragment.class.getDeclaredMethod("openDocument", String.class);
        // setAccessible lets the reflective call through whatever access openDocument is declared
        // with; the document id picks the family plan shown.
        open.setAccessible(true);
        open.invoke(courses, doc);
        StoreTest.idle();
        return StoreTest.find(main.getSupportFragmentManager(), FamilySharingFragment.class);
    }

    @Test
    public void familyPlanListsInvitesAndRemovesMembers() throws Exception {
        signIn("owner@example.com");
        MainActivity main = storeTab();
        FamilySharingFragment family = openFamily(main, "family-doc-1");
        RecyclerView members = family.getView().findViewById(ResourceIds.members_list);
        // The new plan shows a single row, the owner's own.
        assertEquals(1, members.getAdapter().getItemCount());   // you, the owner

        tap(family.getView().findViewById(ResourceIds.invite_button));
        Dialog invite = ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(ResourceIds.emailInput)).setText("kid@example.com");
        tap(invite.findViewById(ResourceIds.sendButton));
        waitForMembers(family, 2);

        members = family.getView().findViewById(ResourceIds.members_list);
        // Row 0 is the owner, so row 1 is the invited member whose remove button is tapped.
        tap(members.findViewHolderForAdapterPosition(1).itemView.findViewById(ResourceIds.removeButton));
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.positiveButton));
        waitForMembers(family, 1);
        // The shown list counts the owner's row, but the stored members array does not, so it is
        // empty after the removal.
        assertEquals(0, new JSONObject(AppPreferences.getFamilyMembers(main, "family-doc-1")).getJSONArray("members").length());
    }

    @Test
    public void familyRequestsWithoutSessionOrTokenCloseTheirLoadingAndATokenFailureSaysSo() throws Exception {
        signIn("owner@example.com");
        MainActivity main = storeTab();
        FamilySharingFragment family = openFamily(main, "family-doc-2");
        FirebaseAuth.getInstance().signOut();   // the session ends while the screen is open
        tap(family.getView().findViewById(ResourceIds.invite_button));
        Dialog invite = ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(ResourceIds.emailInput)).setText("kid@example.com");
        tap(invite.findViewById(ResourceIds.sendButton));
        family.inviteByEmail(main, "kid@example.com");   // what a row's remove confirms
        StoreTest.idle();
        // Fails if any dialog still showing holds a loading view, which checks that both requests
        // closed their loading dialog after the session ended.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing() && d.findViewById(ResourceIds.loadingRoot) != null);

        new RevokeMemberListener(family, new dialogs.DelayedDialog(), main, "kid@example.com", "{}")
                .onComplete(com.google.android.gms.tasks.Tasks.forException(new Exception("offline")));
        StoreTest.idle();
        assertEquals(main.getString(StringIds.error_title), shownText(ResourceIds.messageTitleText));
        new dialogs.TokenCompleteListener(null, new dialogs.DelayedDialog(), main, "kid@example.com", "{}")
                .onComplete(com.google.android.gms.tasks.Tasks.forException(new Exception("offline")));
        StoreTest.idle();
        assertEquals(main.getString(StringIds.inviteFailedTitle), shownText(ResourceIds.messageTitleText));
    }

    private static void waitForMembers(FamilySharingFragment family, int count) {
        // Polls up to 50 idle rounds for the adapter to reach the expected count, returning early
        // once it does.
        for (int i = 0; i < 50; i++) {
            StoreTest.idle();
            RecyclerView members = family.getView().findViewById(ResourceIds.members_list);
            if (members.getAdapter().getItemCount() == count) return;
        }
        // Reached only on timeout; asserting here reports the actual member count in the failure
        // message.
        assertEquals(count, ((RecyclerView) family.getView().findViewById(ResourceIds.members_list)).getAdapter().getItemCount());
    }
}
