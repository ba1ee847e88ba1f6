/*
 * Keeps a local table of purchase and access rows for the current language database, fills it from
 * remote access documents and store purchase data, and derives from it one cached access status
 * per course. getInstance builds a shared instance per table name and attaches a Firestore
 * snapshot listener. Each snapshot goes through applyRemoteList, which parses, filters, dedupes
 * and writes rows, rebuilds the status and posts EventBus events when access changes. buildStatus
 * checks sources in a fixed order: all-course lifetime, course lifetime, store subscriptions, then
 * rows from other platforms. The static cachedStatus, familyCheckState and tableName are shared
 * across instances and reset whenever a new instance is made.
 */
package app.billing;





import com.anjlab.android.iab.v3.PurchaseData;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.auth.FirebaseUser;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AccountSync;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ProductPurchase;

import products.LifetimeProduct;
import events.GameEvent;

import app.model.Lesson;
import app.model.Slot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.media.PlanProbe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.progress.model.LevelSession;
import app.storage.CoursesDatabase;
import app.storage.Database2;
import app.notify.NotificationScheduler;
import app.res2.StringIds;
import events.ListEvent;
import events.MessageEvent;
import app.model.RemoteProduct;

public class SubscriptionManager extends SubscriptionHelper {

    /**
     * Shared instance handed out by getInstance; it is replaced whenever the language database
     * name no longer matches tableName.
     */
    public static SubscriptionManager sharedInstance = null;
    /**
     * Label set by buildStatus and sent as the OneSignal "user_type" tag. It is only written when
     * a source matches, so a build that matches nothing leaves the previous label in place.
     */
    public String userType = "free";
    /**
     * Held weakly, and every database call and callback reads it again when it runs. The context
     * used is whichever one updateContext or getInstance set last, and code that runs after it is
     * cleared sees null.
     */
    public WeakReference<Context> contextRef;
    /**
     * Status built by buildStatus. getCachedStatus reuses it only while its id equals the resolved
     * course id, and refreshCachedStatus always replaces it.
     */
    public static LevelSession cachedStatus = null;
    /**
     * Result of the lazy check in isStatusActive: -1 not yet checked, 0 checked with no match, 1 a
     * stored user purchase is a known product. Each status rebuild resets it to -1.
     */
    public static int familyCheckState = -1;
    /**
     * Table every query uses, taken from the language database name. getInstance compares it
     * case-insensitively to decide whether to build a new instance.
     */
    public static String tableName = "b_languages_user_data";
    /**
     * Set by fetchRemoteStatus once its listener is attached, so repeated calls do not stack
     * listeners. verifyAndReport clears it after a verified login so the next fetch attaches
     * again.
     */
    public boolean syncStarted;
    /**
     * True when checkNoActiveFlower finds no active access-4 row for course 0 or the current
     * course. It is recomputed by getCachedStatus on rebuild and at the end of applyRemoteList.
     */
    public boolean noActiveFlower;
    /**
     * Null until a listener is set through ensureListeners, so every caller checks it before
     * reading a listener.
     */
    public ListenerHolder listeners;
    /**
     * Used by resolveCourseId to map a course id, but only when the flag is enabled and it reports
     * itself active.
     */
    public PlanProbe dataStore;

    /**
     * Clearing the shared static status here means a new instance never reuses a status built
     * against another language table.
     */
    public SubscriptionManager(Context context) {
        contextRef =new WeakReference<>(context);
        familyCheckState = -1;
        cachedStatus = null;
        dataStore = new PlanProbe();
    }

    /**
     * A new instance is built on first use or when the language database changed. It attaches the
     * remote listener, because syncStarted starts false on a fresh object, and builds the status
     * for the resolved course. Otherwise only the context is swapped. Example: the stored name is
     * "a" and the current database name is "b", so tableName becomes "b" and a fresh instance
     * replaces the old one.
     */
    public static SubscriptionManager getInstance(Context context) {
        if (sharedInstance == null || !AppUtils.getLanguageDbName(context).equalsIgnoreCase(tableName)) {
            tableName = AppUtils.getLanguageDbName(context);
            sharedInstance = new SubscriptionManager(context);
            sharedInstance.fetchRemoteStatus();
            // refreshCachedStatus already stores its result in cachedStatus. This assignment
            // writes back the same object.
            cachedStatus = sharedInstance.refreshCachedStatus(AppUtils.getResolvedValue(context, true));
        }else{
            sharedInstance.updateContext(context);
        }
        return sharedInstance;
    }

    /**
     * Returns an entry of the form {type, course, state} from the access list. An entry for all
     * courses (course 0) with a non-zero state is preferred, otherwise one for the resolved
     * course. With no match the result stays {-1, 0, 0}. Example: list [{1,0,0}, {1,12,1}] with
     * course 12: the first loop skips the zero state and the second loop returns {1,12,1}.
     */
    public int[] findActiveSubscription(Context context){
        int[] product = new int[3];
        product[0] = -1;
        int resolvedCourseId = AppUtils.getResolvedValue(context, true);
        ArrayList<int[]> accessList = getAccessList(resolvedCourseId);
        if(!accessList.isEmpty()){
            for(int[] list : accessList){
                if(list[1] == 0 && list[2] != 0){
                    product = list;
                    break;
                }
            }
            // A zero state means the first loop found nothing usable, either the default array or
            // no qualifying entry, so the course-specific search runs.
            if(product[2] == 0){
                for(int[] list : accessList){
                    if(list[1] == resolvedCourseId && list[2] != 0){
                        product = list;
                        break;
                    }
                }
            }
        }

        return product;
    }

    /**
     * Writes store product details for each slot that has a state. An existing course-0 row with
     * the slot's key is updated, otherwise a new row is inserted. The status is rebuilt afterwards
     * even when nothing was written, including for a null or empty list.
     */
    public void saveProductDetails(ArrayList<Slot> list) throws JSONException {
        Database2 database = Database2.getInstance(contextRef.get());
        if(database != null && list != null && !list.isEmpty()){
            for(Slot product : list){
                if(product != null && product.getState() != null){
                    ContentValues values = new ContentValues();
                    // mergePurchaseToken carries over the stored purchase entry and token, so a
                    // refresh from the store does not drop what the table already knew about the
                    // purchase.
                    values.put("productDetails", mergePurchaseToken(product.getState()).toString());
                    // At this point values holds only productDetails, so an update leaves the
                    // other columns of an existing row unchanged.
                    int rowsAffected = database.update(tableName, values, "courseId =0 And productId=?", new String[]{product.getKey()});
                    product.getKey();
                    list.size();
                    // No row matched, so the same values, already holding productDetails, get the
                    // key columns added: access 1, platform 1, state 0, period 0, and uploaded
                    // taken from isVisible.
                    if(rowsAffected == 0){
                        values.put("period", 0);
                        values.put("courseId", 0);
                        values.put("productId", product.getKey());
                        values.put("platform", 1);
                        values.put("access", 1);
                        values.put("renew", 0);
                        values.put("autoResume", 0);
                        values.put("state", 0);
                        values.put("uploaded", product.isVisible() ? 1 : 0);
                        database.insert(tableName, null, values);
                    }
                }
            }
        }
        refreshCachedStatus(AppUtils.getResolvedValue(contextRef.get(), true));
    }

    public void updateContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Entry point for a billing-library purchase. It has no legacy payload, so reportPurchase
     * reads the product, order and token from the Purchase.
     */
    public void verifyPurchase(Purchase purchase, int source) {
        verifyAndReport(purchase, null, source);
    }

    /**
     * With a network it syncs the user account first and reports once the login answers; onError
     * does nothing, so no report follows a failed sync. A verified login reports with source 2,
     * which forces the upload. Without a network it calls fetchRemoteStatus, which checks the
     * network as well and so attaches nothing.
     */
    public final void verifyAndReport(Purchase purchase, PurchaseData legacy, int source) {
        if (AppUtils.getNetworkType(contextRef.get()) != 0) {
            new AccountSync().syncUser(contextRef.get()).setListener(new AccountSync.LoginListener() {
                @Override
                public void onSuccess(String link, boolean isVerified) {
                    if (isVerified) {
                        // Clearing the flag before reporting lets the fetchRemoteStatus calls made
                        // in the report callbacks attach a fresh listener for the verified user.
                        syncStarted = false;
                        reportPurchase(purchase, legacy, 2);
                    } else {
                        reportPurchase(purchase, legacy, source);
                    }
                }

                @Override
                public void onError(String error) {
                }
            });
        } else {
            fetchRemoteStatus();
        }
    }

    /**
     * Entry point for a purchase from the older billing library. The payload fields are used in
     * place of a Purchase.
     */
    public void verifyLegacyPurchase(PurchaseData payload, int source) {
        verifyAndReport(null, payload, source);
    }

    /**
     * Needs either a Purchase, or a legacy payload together with a live context. Game packages are
     * never reported. For sources other than 2 it looks up whether the product's row is already
     * uploaded. The callable is invoked only for source 2, or for source 1 when the row is not
     * uploaded. Every other case just refreshes the remote status.
     */
    public final void reportPurchase(Purchase purchase, PurchaseData legacy, int source) {
        if (purchase != null || (legacy != null && contextRef.get() != null)) {
            // A Purchase can hold several products, but only the first product id is reported.
            final String productId = purchase != null ? purchase.getProducts().get(0) : legacy.productId;
            final String orderId = purchase != null ? purchase.getOrderId() : legacy.orderId;
            final String purchaseToken = purchase != null ? purchase.getPurchaseToken() : legacy.purchaseToken;

            if (AppUtils.isGamePackage(productId)) {
                return;
            }

            // In practice this means the product is already uploaded. Source 2 skips the lookup
            // because it uploads anyway, and any source other than 1 or 2 falls to the final else
            // branch and never uploads.
            boolean hasVisibleProduct = source != 2;
            if (hasVisibleProduct) {
                // Supported-list products are checked against a lifetime row: the per-course
                // lifetime for available skus and the all-course lifetime for the rest.
                // Predefined-list products use the family row of the current course. Anything else
                // uses its stored row, or an empty Slot when none exists.
                if (AppUtils.isInSupportedList(productId)) {
                    hasVisibleProduct = AppUtils.isAvailableSku(productId)
                            ? getActiveLifetimeStatus().isUploaded()
                            : getLifetimeProduct().isUploaded();
                } else if (AppUtils.isInPredefinedList(productId)) {
                    hasVisibleProduct = loadFamilyProduct().isUploaded();
                } else {
                    hasVisibleProduct = cursorToProductOrNew(productId).isVisible();
                }
            }

            // Only purchases that are not uploaded yet are reported, unless the user was just verified.
            if (source == 2 || (source == 1 && !hasVisibleProduct)) {
                if (contextRef.get() == null || contextRef.get().getPackageName() == null) {
                    return;
                }

                // Payload for the callable: package name, product, order and token, plus the
                // course id chosen below.
                Map<String, Object> data = new HashMap<>();
                data.put("packageName", contextRef.get().getPackageName());
                data.put("productId", productId);
                data.put("orderId", orderId);
                data.put("purchaseToken", purchaseToken);

                // The course comes from the purchase's account identifier when it has one, parsed
                // by getCourseIdFromJson. Legacy payloads and purchases without an account id give
                // -1.
                int purchaseCourseId = purchase != null && purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null ?
                        AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId()) : -1;
                if (purchaseCourseId != -1) {
                    data.put("courseId", purchaseCourseId);
                } else {
                    // Without an account course, course-bound skus (available, subscription or
                    // listed skus) use the resolved course and any other product uses 0, meaning
                    // all courses. Example: resolved course 12 and a subscription product gives
                    // courseId 12, and an unlisted product gives 0.
                    data.put("courseId", AppUtils.isAvailableSku(productId)
                            || AppUtils.isSubscriptionProduct(productId)
                            || AppUtils.getSkuList().contains(productId)
                            ? AppUtils.getResolvedValue(contextRef.get(), true) : 0);
                }

                // On failure both listeners fire, so fetchRemoteStatus runs twice. The second call
                // attaches nothing once syncStarted is set.
                FirebaseFunctions.getInstance().getHttpsCallable("purchaseNotificationClientAndroid_V4").call(data)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.getMessage();
                                fetchRemoteStatus();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(Task<HttpsCallableResult> task) {
                                // The status is refreshed whatever the outcome. The row is marked
                                // uploaded only when the call succeeded and returned data.
                                fetchRemoteStatus();
                                if (!task.isSuccessful()) {
                                    Objects.toString(task.getException());
                                    return;
                                }

                                if (task.getResult() == null || task.getResult().getData() == null) {
                                    return;
                                }

                                task.getResult().getData().toString();
                                // markUploaded sets uploaded = 1 on this product's rows for course
                                // 0 or the resolved course, so later reports of the same purchase
                                // with source 1 are skipped.
                                markUploaded(
                                        AppUtils.getResolvedValue(contextRef.get(), true),
                                        productId,
                                        1
                                );
                            }
                        });
            } else {
                fetchRemoteStatus();
            }
        }
    }

    /**
     * loadProductsByIds never returns an empty list, so get(0) yields the stored row or an empty
     * Slot when the id has none.
     */
    public Slot getProductById(String productId) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(productId);
        ArrayList<Slot> list = loadProductsByIds(ids);
        return list.get(0);
    }

    public ArrayList<Slot> getAllProducts() {
        return loadProductsByIds(AppUtils.getAllProductIds());
    }

    /**
     * Uses the stored course value from getOrCreateStoredValue rather than the resolved one. The
     * paywall shows only when this course has no active access and no other course holds store or
     * lifetime access.
     */
    public boolean shouldShowPaywall() {
        int resolvedCourseId = AppUtils.getOrCreateStoredValue(contextRef.get());
        return !hasActiveCourseAccess(resolvedCourseId) && !hasOtherCourseAccess();
    }

    /**
     * Runs one query per id for platform-1, course-0 rows, doubling any quote so it stays inside
     * the SQL literal. Ids without a row are skipped, so the list can be shorter than ids. When
     * nothing is found, including when there is no database, a single empty Slot is added so
     * callers can always read index 0.
     */
    public ArrayList<Slot> loadProductsByIds(ArrayList<String> ids) {
        Database2 database = Database2.getInstance(contextRef.get());
        ArrayList<Slot> products = new ArrayList<>();
        if (database != null) {
            for (String id : ids) {
                // String.valueOf turns a null id into the text "null", which then matches no
                // product.
                Cursor cursor = database.rawQuery("Select * from " + tableName + " where productId = '" + String.valueOf(id).replace("'", "''") + "' And platform = 1 and courseId = 0");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        Slot product = cursorToProduct(cursor);
                        products.add(product);
                        product.getKey();
                        product.getState().getYearly().isFamily();
                        product.getState().getBestOffer().getCourseId();
                    }
                    cursor.close();
                }
            }
        }

        if (products.isEmpty()) {
            products.add(new Slot());
        }
        return products;
    }

    /**
     * Reads rows from non-store platforms (platform != 1) with a non-zero state and joins each one
     * to its course title in the current language from the courses database. Rows whose title is
     * missing are left out. Any exception, such as a missing column, ends the scan and returns
     * what was gathered so far.
     */
    public ArrayList<Lesson> loadOtherSubscriptions() {
        ArrayList<Lesson> courses = new ArrayList<>();
        if (contextRef.get() != null) {
            try {
                Database2 database = Database2.getInstance(contextRef.get());
                CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(contextRef.get());
                int selectedLang = AppUtils.getLanguageId(contextRef.get());
                if (database != null) {
                    Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform != 1 and state != 0");
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                cursor.getInt(0);
                                cursor.getInt(1);
                                cursor.getLong(2);
                                cursor.getInt(3);
                                // Course 0 stands for all courses, so the title lookup uses the
                                // resolved course, while the Lesson still stores the row's own
                                // courseId.
                                int courseId = cursor.getInt(cursor.getColumnIndex("courseId")) == 0 ? AppUtils.getResolvedValue(contextRef.get(), true) : cursor.getInt(cursor.getColumnIndex("courseId"));
                                // Both ids are ints, so they are concatenated into the SQL
                                // directly.
                                String sqlCourse = "Select LanguageTitle from LanguageTranslations where LanguageIDFrom = " + courseId + " and LanguageIDTo = " + selectedLang;
                                Cursor coursesCursor = coursesDatabase.rawQuery(sqlCourse);

                                if (coursesCursor != null) {
                                    if (coursesCursor.getCount() > 0) {
                                        coursesCursor.moveToFirst();
                                        Lesson course = new Lesson(cursor.getInt(cursor.getColumnIndex("courseId")),
                                                coursesCursor.getString(coursesCursor.getColumnIndex("LanguageTitle")),
                                                cursor.getInt(cursor.getColumnIndex("platform")),
                                                cursor.getInt(cursor.getColumnIndex("access")),
                                                cursor.getLong(cursor.getColumnIndex("renew")),
                                                cursor.getInt(cursor.getColumnIndex("state")),
                                                cursor.getInt(cursor.getColumnIndex("uploaded")) == 1,
                                                cursor.getInt(cursor.getColumnIndex("period")),
                                                cursor.getString(cursor.getColumnIndex("productId")),
                                                cursor.getString(cursor.getColumnIndex("productDetails"))
                                        );

                                        courses.add(course);
                                    }
                                    coursesCursor.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        return courses;
    }

    /**
     * Starts from the all-course lifetime bundle. If its base one-time offer is not valid but a
     * regular access-0 row is active, the bundle is still marked premium.
     */
    public LifetimeProduct getLifetimeProduct() {
        LifetimeProduct lifetimeCourse = loadLifetimeProducts();
        lifetimeCourse.getCourseId();
        lifetimeCourse.getProductId();
        lifetimeCourse.isPresent();
        if (!lifetimeCourse.getProduct().getOneTimeOffer().isValid() && loadRegularProduct().isPresent()) {
            lifetimeCourse.setPremium(true);
        }
        lifetimeCourse.getCourseId();
        lifetimeCourse.getProductId();
        lifetimeCourse.isPresent();
        return lifetimeCourse;
    }

    /**
     * Scans course-0, access-0 rows that are not one of the lifetime ids. There is no break, so
     * the last row with state 1 and a non-empty product id becomes the result. With none, it
     * returns an empty LifetimeProduct whose productId and uploaded flag come from that row.
     */
    public final LifetimeProduct loadRegularProduct() {
        LifetimeProduct course = new LifetimeProduct();
        if(contextRef.get() != null){
            Database2 database = Database2.getInstance(contextRef.get());
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where access = 0 and courseId = 0 and productId not in('com.fel.one.premium.lifetime', 'com.fel.one.premium.lifetime.10off', 'com.fel.one.premium.lifetime.20off', 'com.fel.one.premium.lifetime.30off', 'com.fel.one.premium.lifetime.40off', 'com.fel.one.premium.lifetime.50off', 'com.fel.one.premium.lifetime.60off', 'com.fel.one.premium.lifetime.70off', 'com.fel.premium.lifetime','com.fel.premium.lifetime.30off','com.fel.premium.lifetime.50off')");
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(cursor.getColumnIndex("state")) == 1) {
                            if (cursor.getString(cursor.getColumnIndex("productId")) != null && !cursor.getString(cursor.getColumnIndex("productId")).isEmpty()
                            ) {
                                String productId = cursor.getString(cursor.getColumnIndex("productId"));
                                course = new LifetimeProduct(
                                        0,
                                        productId,
                                        new ProductPurchase(),
                                        true,
                                        cursor.getInt(cursor.getColumnIndex("uploaded")) == 1
                                        );
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return course;
    }


    /**
     * Loads the three all-course lifetime rows (base, 30 off, 50 off) from platform 1. Each row's
     * JSON is parsed with the resolved course. The variants are matched by the product id inside
     * that JSON, not by the column, and are attached to the base object. The base is marked
     * premium when a row's one-time offer is valid or when either discount variant is present.
     */
    public final LifetimeProduct loadLifetimeProducts() {
        LifetimeProduct course1 = new LifetimeProduct(), course2 = new LifetimeProduct(), course3 = new LifetimeProduct();
        if(contextRef.get() != null){
            Database2 database = Database2.getInstance(contextRef.get());
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform = 1 and access = 0 and courseId = 0 and productId in('com.fel.premium.lifetime','com.fel.premium.lifetime.30off','com.fel.premium.lifetime.50off')");
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String state = cursor.getString(cursor.getColumnIndex("productDetails"));
                        ProductPurchase prod = new ProductPurchase();

                        // A null or empty details string, or JSON that fails to parse, leaves an
                        // empty ProductPurchase, so the row counts as not valid.
                        if(state != null && !state.isEmpty()){
                            try {
                                prod = new ProductPurchase(AppUtils.getResolvedValue(contextRef.get(), true), new JSONObject(state));
                            } catch (JSONException ignored) {
                            }
                        }

                        String productId = cursor.getString(cursor.getColumnIndex("productId"));
                        boolean isValid = prod.getOneTimeOffer().isValid();
                        boolean isVisible = cursor.getInt(cursor.getColumnIndex("uploaded")) == 1;
                        // Rows whose details are null leave the placeholders untouched.
                        if(state != null){
                            if(prod.getProductId().equalsIgnoreCase("com.fel.premium.lifetime")){
                                course1 = new LifetimeProduct(0, productId, prod, isValid, isVisible);
                            }else if(prod.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.30off")){
                                course2 = new LifetimeProduct(0, productId, prod, isValid, isVisible);
                            }else if(prod.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.50off")){
                                course3 = new LifetimeProduct(0, productId, prod, isValid, isVisible);
                            }
                        }
                        if(isValid){
                            course1.setPremium(true);
                        }

                        if(course2.isPresent() || course3.isPresent()){
                            course1.setPremium(true);
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        course1.setOff30(course2);
        course1.setOff50(course3);
        return course1;
    }

    /**
     * Maps a discount to a lifetime sku. The per-course family supports 10 to 70 in steps of 10,
     * while the all-course family has only 30 and 50. Any other discount keeps the base sku.
     * Example: onlyOne false with discount 20 returns the all-course base sku.
     */
    public String getLifetimeSku(boolean onlyOne, int discount){
        String sku = "com.fel.premium.lifetime";
        if(onlyOne){
            sku = "com.fel.one.premium.lifetime";
            switch (discount) {
                case 10:
                    sku = "com.fel.one.premium.lifetime.10off";
                    break;
                case 20:
                    sku = "com.fel.one.premium.lifetime.20off";
                    break;
                case 30:
                    sku = "com.fel.one.premium.lifetime.30off";
                    break;
                case 40:
                    sku = "com.fel.one.premium.lifetime.40off";
                    break;
                case 50:
                    sku = "com.fel.one.premium.lifetime.50off";
                    break;
                case 60:
                    sku = "com.fel.one.premium.lifetime.60off";
                    break;
                case 70:
                    sku = "com.fel.one.premium.lifetime.70off";
                    break;
                default:
                    break;
            }
        }else{
            switch (discount) {
                case 30:
                    sku = "com.fel.premium.lifetime.30off";
                    break;
                case 50:
                    sku = "com.fel.premium.lifetime.50off";
                    break;
                default:
                    break;
            }
        }
        return sku;
    }

    /**
     * Starts from the per-course lifetime bundle. When its base offer is invalid or belongs to a
     * course other than the resolved one, a present family row for the course marks it premium and
     * supplies its course id.
     */
    public LifetimeProduct getActiveLifetimeStatus(){
        LifetimeProduct lifetimeCourse = loadOneLifetimeProducts();
        lifetimeCourse.getCourseId();
        lifetimeCourse.getProductId();
        lifetimeCourse.isPresent();
        if (!lifetimeCourse.getProduct().getOneTimeOffer().isValid() || lifetimeCourse.getProduct().getOneTimeOffer().getCourseId() != AppUtils.getResolvedValue(contextRef.get(), true)) {
            LifetimeProduct familyCourse = loadFamilyProduct();
            if(familyCourse.isPresent()){
                lifetimeCourse.setPremium(true);
                lifetimeCourse.setCourseId(familyCourse.getCourseId());
            }
        }
        lifetimeCourse.getCourseId();
        lifetimeCourse.getProductId();
        lifetimeCourse.isPresent();
        return lifetimeCourse;
    }

    /**
     * Looks for active family-style rows (access 0 or 4, state 1) for the resolved course,
     * excluding the lifetime ids. It keeps the first row with a non-empty product id that reports
     * isPresent. With none, the result is an empty LifetimeProduct.
     */
    public final LifetimeProduct loadFamilyProduct() {
        LifetimeProduct course = new LifetimeProduct();
        int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
        if(contextRef.get() != null){
            Database2 database = Database2.getInstance(contextRef.get());
            Cursor cursor =
                    database.rawQuery("Select * from " + tableName + " where (access = 0 or access = 4) and productId not in('com.fel.one.premium.lifetime', 'com.fel.one.premium.lifetime.10off', 'com.fel.one.premium.lifetime.20off', 'com.fel.one.premium.lifetime.30off', 'com.fel.one.premium.lifetime.40off', 'com.fel.one.premium.lifetime.50off', 'com.fel.one.premium.lifetime.60off', 'com.fel.one.premium.lifetime.70off', 'com.fel.premium.lifetime','com.fel.premium.lifetime.30off','com.fel.premium.lifetime.50off') and courseId = " + courseId);
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        cursor.getString(cursor.getColumnIndex("productId"));
                        cursor.getInt(cursor.getColumnIndex("state"));

                        if(cursor.getInt(cursor.getColumnIndex("state")) == 1){
                            if (cursor.getString(cursor.getColumnIndex("productId")) != null && !cursor.getString(cursor.getColumnIndex("productId")).isEmpty()) {
                                String productId = cursor.getString(cursor.getColumnIndex("productId"));
                                course = new LifetimeProduct(
                                        cursor.getInt(cursor.getColumnIndex("courseId")),
                                        productId,
                                        new ProductPurchase(),
                                        true,
                                        cursor.getInt(cursor.getColumnIndex("uploaded")) == 1
                                );
                                if(course.isPresent()){
                                    break;
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return course;
    }

    /**
     * Loads the eight per-course lifetime rows (base and 10 to 70 off) from platform 1 at course
     * 0. Each variant takes its course id from its own one-time offer. All variants are attached
     * to the base, and each present variant marks the base premium and overwrites its course id.
     * The checks run from 10 to 70, so the highest present discount decides the course.
     */
    public final LifetimeProduct loadOneLifetimeProducts() {
        LifetimeProduct lifetimeCourse = new LifetimeProduct();
        LifetimeProduct off10 = new LifetimeProduct();
        LifetimeProduct off20 = new LifetimeProduct();
        LifetimeProduct off30 = new LifetimeProduct();
        LifetimeProduct off40 = new LifetimeProduct();
        LifetimeProduct off50 = new LifetimeProduct();
        LifetimeProduct off60 = new LifetimeProduct();
        LifetimeProduct off70 = new LifetimeProduct();
        int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
        if(contextRef.get() != null){
            Database2 database = Database2.getInstance(contextRef.get());
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform = 1 and access = 0 and productId in ('com.fel.one.premium.lifetime', 'com.fel.one.premium.lifetime.10off', 'com.fel.one.premium.lifetime.20off', 'com.fel.one.premium.lifetime.30off', 'com.fel.one.premium.lifetime.40off', 'com.fel.one.premium.lifetime.50off', 'com.fel.one.premium.lifetime.60off', 'com.fel.one.premium.lifetime.70off') and courseId = 0");
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String productId = cursor.getString(cursor.getColumnIndex("productId"));
                        boolean isValid;
                        boolean isVisible = cursor.getInt(cursor.getColumnIndex("uploaded")) == 1;
                        String state = cursor.getString(cursor.getColumnIndex("productDetails"));
                        ProductPurchase prod = new ProductPurchase();
                        if(state != null && !state.isEmpty()){
                            try {
                                prod = new ProductPurchase(courseId, new JSONObject(state));
                            } catch (JSONException ignored) {
                            }
                        }
                        int lifetimeCourseId = prod.getOneTimeOffer().getCourseId();

                        // A variant counts as valid only when its offer is valid and bought for
                        // the resolved course. Example: an offer valid for course 5 while course
                        // 12 is resolved gives isValid false, but the variant still keeps course
                        // 5.
                        isValid = prod.getOneTimeOffer().isValid() && prod.getOneTimeOffer().getCourseId() == courseId;

                        prod.toString();
                        if (state != null) {
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                                lifetimeCourse = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.10off")) {
                                off10 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.20off")) {
                                off20 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.30off")) {
                                off30 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.40off")) {
                                off40 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.50off")) {
                                off50 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.60off")) {
                                off60 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                            if (prod.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.70off")) {
                                off70 = new LifetimeProduct(lifetimeCourseId, productId, prod, isValid, isVisible);
                            }
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            lifetimeCourse.getCourseId();
            off30.getCourseId();
            off50.getCourseId();

            lifetimeCourse.setOff10(off10);
            lifetimeCourse.setOff20(off20);
            lifetimeCourse.setOff30(off30);
            lifetimeCourse.setOff40(off40);
            lifetimeCourse.setOff50(off50);
            lifetimeCourse.setOff60(off60);
            lifetimeCourse.setOff70(off70);

            // Example: off30 present for course 7 and off50 present for course 9 leaves the base
            // with course 9 and premium set.
            if(off10.isPresent()){
                lifetimeCourse.setCourseId(off10.getCourseId());
                lifetimeCourse.setPremium(true);
            }
            if(off20.isPresent()){
                lifetimeCourse.setCourseId(off20.getCourseId());
                lifetimeCourse.setPremium(true);
            }
            if(off30.isPresent()){
                lifetimeCourse.setCourseId(off30.getCourseId());
                lifetimeCourse.setPremium(true);
            }
            if(off40.isPresent()){
                lifetimeCourse.setCourseId(off40.getCourseId());
                lifetimeCourse.setPremium(true);
            }
            if(off50.isPresent()){
                lifetimeCourse.setCourseId(off50.getCourseId());
                lifetimeCourse.setPremium(true);
            }
            if(off60.isPresent()){
                lifetimeCourse.setCourseId(off60.getCourseId());
                lifetimeCourse.setPremium(true);
            }
            if(off70.isPresent()){
                lifetimeCourse.setCourseId(off70.getCourseId());
                lifetimeCourse.setPremium(true);
            }
        }
        return lifetimeCourse;
    }

    /**
     * Returns the parsed details of the first course-0 row for the product, read with the resolved
     * course. No database, no row, or unparseable JSON each give an empty ProductPurchase, never
     * null. The id's quotes are doubled before it goes into the SQL.
     */
    public ProductPurchase loadProductDetails(String productId) {
        ProductPurchase prod = new ProductPurchase();
        Database2 database = Database2.getInstance(contextRef.get());
        int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
        if (database != null) {
            boolean isFamilyProduct;
            isFamilyProduct = productId.equalsIgnoreCase("family_plan");
            Cursor cursor = database.rawQuery("Select productDetails from " + tableName + " where courseId = 0 and productId = '" + productId.replace("'", "''") + "'");
            if (cursor != null) {
                if (isFamilyProduct) {
                    cursor.getCount();
                }
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        if (isFamilyProduct) {
                            cursor.getString(0);
                        }
                        prod = new ProductPurchase(courseId, new JSONObject(cursor.getString(0)));
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
                cursor.close();
            }
        }
        return prod;
    }

    /**
     * Builds the productDetails text stored for a remote product. Family plans bought on platforms
     * 2 or 3 store just their document id. Known store skus outside the predefined list, and
     * platform-3 subscriptions (access 1), get their purchase entry for the remote course added or
     * updated on top of the stored details. Every other product stores an empty string.
     */
    public final String buildProductDetailsJson(RemoteProduct response) {
        String json = "";
        if((response.getPlatform()  == 3 || response.getPlatform()  == 2) && response.getProductId().equalsIgnoreCase("family_plan_")){
            json = response.getDocumentId();
        }else{
            ProductPurchase prod = loadProductDetails(response.getProductId());

            if(
                    (isKnownSku(response.getProductId(), response.getPlatform()) && !AppUtils.isInPredefinedList(response.getProductId()))
                    || (response.getPlatform()  == 3 && response.getAccess() == 1)
            ){
                try {
                    // Looks up the stored purchase entry for the remote course. A null result
                    // means this course has none yet, so a new entry is started.
                    JSONObject product = prod.getPurchasedDetail(response.getCourseId());
                    if (product == null) {
                        prod.getProductId();
                        response.getProductId();
                        // A new entry gets the course and, for subscriptions, a base plan from the
                        // period: 1 gives p1m, 3 gives p3m, 6 gives p6m, and any other value gives
                        // p12m. Example: period 2 gives p12m.
                        product = new JSONObject();
                        if (product.isNull("course_id")) {
                            product.put("course_id", response.getCourseId());
                        }

                        if (response.getAccess() == 1 && product.isNull("base_plan")) {
                            product.put("base_plan", response.getPeriod() == 1 ? "p1m" : response.getPeriod() == 3 ? "p3m" : response.getPeriod() == 6 ? "p6m" : "p12m");
                        }
                    } else if (response.getAccess() == 1 && prod.getBestOffer().getMonths() < response.getPeriod()) {
                        product.put("base_plan", response.getPeriod() == 1 ? "p1m" : response.getPeriod() == 3 ? "p3m" : response.getPeriod() == 6 ? "p6m" : "p12m");
                    }

                    // Any family type forces a yearly plan and records the type.
                    if(response.getFamilyType() != 0){
                        product.put("base_plan", "p12m");
                        product.put("family_type", response.getFamilyType());
                    }

                    product.put("document_id", response.getDocumentId());
                    product.put("autoResume", response.getAutoResume());
                    product.put("state", response.getState());
                    // Start and end dates are kept only for timed accesses. Access 0 and 4 store 0
                    // for both.
                    product.put("startDate", response.getAccess() != 0 && response.getAccess() != 4 ? response.getStartDate() : 0L);
                    product.put("endDate", response.getAccess() != 0 && response.getAccess() != 4 ? response.getEndDate() : 0L);
                    response.getProductId();
                    product.toString();
                    response.getDocumentId();

                    prod.addPurchasedDetail(product);
                    json = prod.toString();
                } catch (JSONException e) {
                    e.getMessage();
                    response.getProductId();
                    json = prod.toString();
                }
            }
        }
        return json;
    }

    /**
     * Returns the first course-0 row for the id on any platform, or an empty Slot when there is no
     * database or no row.
     */
    public final Slot cursorToProductOrNew(String productId) {
        Slot product = null;
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where courseId = 0  and productId = '" + String.valueOf(productId).replace("'", "''") + "'");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    product = cursorToProduct(cursor);
                }
                cursor.close();
            }
        }

        if (product == null) {
            return new Slot();
        } else {
            return product;
        }

    }

    /**
     * Resolves an offer key to an offer of the per-course subscription when isOne is set, or of
     * the all-course subscription otherwise. Each call reads the row from the database. The last
     * three keys always use one fixed product whatever isOne says. A null or unknown key returns
     * an empty OfferDetail.
     */
    public ProductPurchase.OfferDetail getSubscriptionOffer(String productId, boolean isOne) {
        if (productId != null) {
            switch (productId) {
                case "m1":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getMonthly();
                case "m1t7":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getMonthlyFreeTrial();
                case "m3":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getQuarterly();
                case "m3t7":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getQuarterlyFreeTrial();
                case "m6":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getSemiAnnual();
                case "m12":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly();
                case "m12t7":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearlyFreeTrial();
                case "m12t3":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearlyFreeTrial3();
                case "m12d10":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly10Off();
                case "m12d20":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly20Off();
                case "m12d30":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly30Off();
                case "m12d40":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly40Off();
                case "m12d50":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly50Off();
                case "m12d60":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly60Off();
                case "m12d70":
                    return getProductById(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getState().getYearly70Off();
                case "m12p25":
                    return getProductById("com.fel.one.subscription").getState().getYearlyPermanent25();
                case "m12p25t7":
                    return getProductById("com.fel.one.subscription").getState().getYearlyPermanent25Trial();
                case "m6d50":
                    return getProductById("com.fel.all.subscription").getState().getSemiAnnual50Off();
            }
        }
        return new ProductPurchase.OfferDetail();
    }

    /**
     * Turns a yearly discount into its offer key for getSubscriptionOffer: 10 to 70 in steps of 10
     * map to their own key, anything else to the plain yearly key. Example: 25 gives "m12".
     */
    public String getDiscountSku(int discount) {
        String key = "m12";
        switch (discount) {
            case 10:
                key = "m12d10";
                break;
            case 20:
                key = "m12d20";
                break;
            case 30:
                key = "m12d30";
                break;
            case 40:
                key = "m12d40";
                break;
            case 50:
                key = "m12d50";
                break;
            case 60:
                key = "m12d60";
                break;
            case 70:
                key = "m12d70";
                break;

            default:
                break;
        }
        return key;
    }

    /**
     * Rebuilds only when there is no cached status or its id differs from the resolved course id.
     * A rebuild also recomputes noActiveFlower and resets the family check, so isStatusActive
     * checks again.
     */
    public LevelSession getCachedStatus(int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        if (cachedStatus == null || cachedStatus.getId() != resolvedCourseId) {
            cachedStatus = buildStatus(resolvedCourseId);
            noActiveFlower = checkNoActiveFlower();
            familyCheckState = -1;
            cachedStatus.getId();
            cachedStatus.getName();
            cachedStatus.getStars();
        }
        return cachedStatus;
    }

    /**
     * Always rebuilds and resets the family check, but unlike getCachedStatus it leaves
     * noActiveFlower as it was.
     */
    public LevelSession refreshCachedStatus(int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        familyCheckState = -1;
        cachedStatus = buildStatus(resolvedCourseId);
        cachedStatus.getId();
        cachedStatus.getStars();
        return cachedStatus;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * The status is built in stages, and each stage runs only if the earlier ones did not claim
     * it. The all-course lifetime sets stars 0 and id 0. A lifetime for this course keeps stars 0
     * with the course id. A store subscription sets stars 1. Rows from other platforms copy their
     * getUnit value into stars. In the status, stars holds the source, moves the state, duration
     * the end time and name the sku.
     */
    public final LevelSession buildStatus(int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        LevelSession data = new LevelSession(resolvedCourseId);

        LifetimeProduct lifetimeCourse = getLifetimeProduct();
        if (lifetimeCourse != null && lifetimeCourse.isPresent()) {
            data.setName(lifetimeCourse.getProductId());
            data.setErrors(1);
            data.setStars(0);
            data.setTitle(lifetimeCourse.getProduct().getOneTimeOffer().getPurchaseToken());
            data.setTimeSpent(0);
            data.setDuration(0);
            data.setId(0);
            data.setMoves(1);
            userType = "premium_lifetime";
        }

        // Stage two runs only when stage one found no all-course lifetime, since that stage leaves
        // stars at 0.
        if (data.getStars() != 0) {

            LifetimeProduct activeCourse = getActiveLifetimeStatus();
            activeCourse.getCourseId();
            activeCourse.getProductId();
            activeCourse.isPresent();
            // A per-course lifetime counts only when it belongs to the resolved course. A lifetime
            // for another course leaves the status unclaimed.
            if (activeCourse.isPresent() && activeCourse.getCourseId() == resolvedCourseId) {
                data.setName(activeCourse.getProductId());
                data.setErrors(1);
                data.setStars(0);
                data.setTitle(activeCourse.getProduct().getOneTimeOffer().getPurchaseToken());
                data.setTimeSpent(0);
                data.setDuration(0);
                data.setId(resolvedCourseId);
                data.setMoves(1);
                userType = "premium_lifetime";
            }
        }

        if (data.getStars() != 0) {
            ArrayList<Slot> activeProducts = loadActiveSubscriptions();
            if (!activeProducts.isEmpty()) {
                for (Slot prod : activeProducts) {
                    ProductPurchase.OfferDetail subscription = prod.getState().getBestOffer();

                    // isBetterProduct needs a valid offer ending later than the current duration,
                    // for course 0 or the resolved course. The loop therefore keeps the
                    // latest-ending offer but stops at the first course-0 match. Example: course
                    // 12 ending at T1, then course 0 ending at T2 > T1: the first is taken, then
                    // replaced by the second, and the loop stops.
                    if (isBetterProduct(subscription, data, resolvedCourseId)) {
                        subscription.getProductId();
                        subscription.isValid();

                        data.setId(subscription.getCourseId());
                        data.setName(prod.getKey());
                        data.setErrors(1);
                        data.setStars(1);
                        data.setTitle(subscription.getPurchaseToken());
                        data.setHints(subscription.getMonths());
                        data.setTimeSpent(subscription.getStartDate());
                        data.setDuration(subscription.getEndDate());
                        data.setMoves(subscription.getState());
                        data.setLastPlayed(subscription.getAutoResume());
                        // Errors is first set to 1 and then overwritten with the slot's index.
                        data.setErrors(prod.getIndex());
                        data.setFlagged(subscription.isFreeTrial());
                        data.setFamilyPlan(subscription.isFamily());

                        // States map to labels: 1, or 5 with no end date, gives subscriber; 2
                        // gives canceled; 5 with an end date gives paused; any other state gives
                        // grace period. Example: state 3 gives "premium_subscriber_grace_period".
                        userType = subscription.getState() == 1 || (subscription.getState() == 5 && subscription.getEndDate() == 0)
                                ? "premium_subscriber"
                                : subscription.getState() == 2
                                ? "premium_subscriber_canceled"
                                : (subscription.getState() == 5 && subscription.getEndDate() > 0)
                                ? "premium_subscriber_paused"
                                : "premium_subscriber_grace_period";

                        if (subscription.getCourseId() == 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Runs only when neither a lifetime (0) nor a subscription (1) claimed the status.
        if (data.getStars() != 0 && data.getStars() != 1) {
            ArrayList<Lesson> courses = loadOtherSubscriptions();
            if (courses != null && !courses.isEmpty()) {
                for (Lesson course : courses) {
                    // Each usable row replaces the previous one, and isSubscriptionUsable requires
                    // a later getDuration than the current status. The row with the latest
                    // getDuration therefore wins. A getPosition of 5 labels the user "promocode".
                    if (course != null && course.getUnit() != 2 && isSubscriptionUsable(course, data, resolvedCourseId)) {
                        data.setId(course.getId());
                        data.setName("" + course.getUnit());
                        data.setErrors(course.getPosition());
                        data.setStars(course.getUnit());
                        data.setTitle(null);
                        data.setHints(course.getStars());
                        data.setDuration(course.getDuration());
                        data.setMoves(course.getCount());

                        userType = course.getPosition() == 5 ? "promocode" : "premium_subscriber";
                    }
                }
                // Rows with getUnit 2 are considered only when no other row matched and stars is
                // still -1. They label the user "flower_subscriber".
                if (data.getStars() == -1) {
                    for (Lesson cr : courses) {
                        if (cr != null && cr.getUnit() == 2 && isSubscriptionUsable(cr, data, resolvedCourseId)) {
                            data.setId(cr.getId());
                            data.setName("" + cr.getUnit());
                            data.setErrors(cr.getPosition());
                            data.setStars(cr.getUnit());
                            data.setTitle(null);
                            data.setHints(cr.getStars());
                            data.setDuration(cr.getDuration());
                            data.setMoves(cr.getCount());
                            userType = "flower_subscriber";
                        }
                    }
                }
            }
        }
        // The tags and crash keys are best effort. Any exception from them is swallowed so the
        // status is still returned.
        try {
            com.onesignal.OneSignal.getUser().addTag("user_type", userType);
            FirebaseCrashlytics.getInstance().setCustomKey("subs_type", data.getStars());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_status", data.getMoves());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_course", data.getId());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_renew", data.getDuration());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_sku", data.getName());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_from", data.getErrors());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_period", data.getHints());
        } catch (Exception ignored) {
        }

        return data;
    }

    /**
     * Mirrors one set of remote access documents into the table. First it snapshots the old
     * status, then parses, dedupes and saves the documents and rebuilds the status. It posts
     * refresh events when active state or source changed and notifies the user when state or
     * resume time changed. A null or empty list only rebuilds the status. Either way the done
     * listener fires and the pending-sync flag is cleared.
     */
    public final void applyRemoteList(List<DocumentSnapshot> list) {
        // Family rows held as a member are cleared before anything is read, so they cannot count
        // toward the status built here.
        migrateFamilyProducts();
        int resolvedCourseId = AppUtils.getResolvedValue(contextRef.get(), true);
        if (list != null && !list.isEmpty()) {
            if (cachedStatus == null) {
                cachedStatus = getCachedStatus(resolvedCourseId);
            }
            // Expired uploaded rows are deleted before the snapshot, so the comparison below
            // starts from what remains.
            deleteExpiredRecords();
            // These values are captured before any write, so the checks after refreshCachedStatus
            // compare the old status with the new one.
            int previousMoves = cachedStatus.getMoves();
            long previousLastPlayed = !Double.isNaN(cachedStatus.getLastPlayed()) ? cachedStatus.getLastPlayed() : 0L;
            boolean wasActive = isCurrentStatusActive(resolvedCourseId);
            int previousStars = cachedStatus.getStars();
            ArrayList<RemoteProduct> products = new ArrayList<>();
            boolean flagEnabled = AppUtils.isFlagEnabled(contextRef.get());
            for (DocumentSnapshot document : list) {
                // Documents without a course_id key are skipped. A key that is present but null
                // means course 0, all courses.
                if (document != null && document.contains("course_id")) {
                    String.valueOf(document);
                    int courseId;
                    if (document.get("course_id") != null) {
                        // A course_id that is not an integer makes parseInt throw, and that
                        // propagates out of applyRemoteList.
                        courseId = Integer.parseInt(String.valueOf(document.get("course_id")));
                    } else {
                        courseId = 0;
                    }
                    int accessType = document.get("access_type") != null ? Integer.parseInt(String.valueOf(document.get("access_type"))) : 0;
                    // With the flag enabled, only all-course documents and documents for the
                    // resolved course are kept. Example: resolved course 12 skips a course 7
                    // document and keeps courses 0 and 12.
                    if (flagEnabled && courseId != 0 && courseId != AppUtils.getResolvedValue(contextRef.get(), true)) {
                        continue;
                    }
                    RemoteProduct product = parseRemoteProduct(courseId, accessType, document);
                    if (product != null) {
                        products.add(product);
                    }
                }
            }
            products.size();
            // Only the list returned by removeDuplicateSubscriptions is written to the table.
            ArrayList<RemoteProduct> filtered = removeDuplicateSubscriptions(products);
            filtered.size();
            for (int index = 0; index < filtered.size(); index++) {
                RemoteProduct product = filtered.get(index);
                // saveRemoteProduct upserts each product as an uploaded row.
                saveRemoteProduct(product);
                product.getCourseId();
                product.getProductId();
                product.getAccess();
                product.getState();
                product.getFamilyType();
                product.getPeriod();
                product.isAutoRenewing();
                product.getStartDate();
                product.getEndDate();
                product.getAutoResume();
            }
            refreshCachedStatus(resolvedCourseId);
            // Any change in whether access is active, or in the access source, tells the lists and
            // screens to refresh.
            if (wasActive != isCurrentStatusActive(resolvedCourseId) || previousStars != cachedStatus.getStars()) {
                isCurrentStatusActive(resolvedCourseId);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(1));
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(42));
            }
            cachedStatus.getMoves();
            cachedStatus.getId();
            // Notifies the user only when the state or the resume time changed and the status
            // applies to all courses or the current course.
            if ((previousMoves != cachedStatus.getMoves() || previousLastPlayed != cachedStatus.getLastPlayed())
                    && (cachedStatus.getId() == 0 || cachedStatus.getId() == AppUtils.getResolvedValue(contextRef.get(), true))) {
                notifyAccessState();
            }
            // A store subscription with a future end date gets its expiry notification scheduled
            // at that time.
            if (cachedStatus.getStars() == 1 && cachedStatus.getDuration() > AppUtils.getCurrentTime()) {
                new NotificationScheduler().scheduleExpired(contextRef.get(), cachedStatus.getDuration());
            }
            if (cachedStatus.getId() == 0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(23));
            }
            // Posted after every non-empty update, whether or not anything changed.
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(MessageEvent.UPDATE_CODE.intValue()));
            noActiveFlower = checkNoActiveFlower();
        } else {
            refreshCachedStatus(resolvedCourseId);
        }
        if (listeners != null && ListenerHolder.getDoneListener(listeners) != null) {
            ListenerHolder.getDoneListener(listeners).onFinished();
        }
        AppPreferences.setSubscriptionSyncPending(contextRef.get(), false);
    }

    // Attaches a single snapshot listener to the user's access documents.
    public final void fetchRemoteStatus() {
        // Needs a signed-in user and a network, otherwise nothing happens. The listener is never
        // removed here, so every later change to the user's access collection runs applyRemoteList
        // again. Listener errors are dropped.
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        if (authUser != null && AppUtils.getNetworkType(contextRef.get()) != 0) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            AppUtils.getUserId(contextRef.get(), authUser);
            if (!syncStarted) {
                db.collection("app").document("subscription_v1").collection("status")
                        .document(AppUtils.getUserId(contextRef.get(), authUser)).collection("access")
                        .addSnapshotListener(new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                                if (error != null) {
                                    error.getMessage();
                                    return;
                                }
                                if (snapshot != null) {
                                    applyRemoteList(snapshot.getDocuments());
                                }
                            }
                        });
                // The flag is set right after attaching, before the first event arrives, so a
                // second call made meanwhile does not attach a duplicate.
                syncStarted = true;
            }
        }
    }

    /**
     * Only one-time offers the store answered (with a price) are written; whether one is owned is
     * read from its purchase entries when it is loaded. The update matches the product id from the
     * purchase JSON, while an insert uses the item's product id and creates an access 0, platform
     * 1 row.
     */
    public final void saveProductIfActive(Database2 database, LifetimeProduct course) {
        if (database != null && course != null) {
            ContentValues values = new ContentValues();
            if (course.getProduct().getOneTimeOffer().hasPrice()) {
                mergePurchaseToken(course.getProduct()).toString();
                values.put("productDetails", mergePurchaseToken(course.getProduct()).toString());
                if (database.update(tableName, values, "courseId=0 and productId=?", new String[]{course.getProduct().getProductId()}) == 0) {
                    values.put("courseId", 0);
                    values.put("productId", course.getProductId());
                    values.put("platform", 1);
                    values.put("access", 0);
                    values.put("period", 0);
                    // An inserted row is active (state 1) only when the item is present, and
                    // uploaded follows isUploaded.
                    values.put("state", course.isPresent() ? 1 : 0);
                    values.put("uploaded", course.isUploaded() ? 1 : 0);
                    values.put("renew", 0);
                    values.put("autoResume", 0);
                    database.insert(tableName, null, values);
                }
            }
        }
    }

    /**
     * Looks for canceled (state 2) platform-4 rows whose renew time is later than one day ago
     * (86400000 ms). Future renew times count too. Example: now = 1,000,000,000 gives the
     * threshold 913,600,000.
     */
    public boolean hasRecentCanceledAccess() {
        Database2 database = Database2.getInstance(contextRef.get());
        boolean found = false;
        if (database != null) {
            long now = AppUtils.getCurrentTime();
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform = 4 and state = 2 and renew > " + (now - 86400000L));
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    found = true;
                }
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Sets the uploaded flag on every platform-1 row, whatever its course or access.
     */
    public void markAllUploaded(int uploaded) {
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("uploaded", uploaded);
            database.update(tableName, values, "platform=? ", new String[]{String.valueOf(1)});
        }
    }

    /**
     * With a product id, only that product's rows for course 0 or the resolved course are updated.
     * A null id falls back to every platform-1 row. Example: course 12 and id "x" updates rows
     * where (courseId 0 or 12) and productId "x".
     */
    public void markUploaded(int courseId, String productId, int uploaded) {
        int resolvedCourseId = resolveCourseId(courseId);
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("uploaded", uploaded);
            if (productId != null) {
                database.update(tableName, values, "(courseId =? or courseId=?) and productId=?",
                        new String[]{"0", String.valueOf(resolvedCourseId), productId});
                return;
            }
            database.update(tableName, values, "platform=? ", new String[]{String.valueOf(1)});
        }
    }

    /**
     * Turns one access document into a RemoteProduct. Missing fields fall back to platform 1,
     * period 1, family type 0 and purchase status 0, and access-0 products carry no period or
     * dates. Only products that pass isRemoteProductValid are returned. Any parse or cast failure
     * returns null, so the caller drops the document.
     */
    public final RemoteProduct parseRemoteProduct(int courseId, int accessType, DocumentSnapshot document) {
        try {
            int resolvedCourseId = resolveCourseId(courseId);
            AppUtils.getCurrentTime();
            if (document != null) {
                String documentId = document.getId();
                int platform;
                if (document.get("buy_from") == null) {
                    platform = 1;
                } else {
                    // A present buy_from is mapped together with the access type by normalizeType
                    // into the platform number used in the table.
                    platform = normalizeType(Integer.parseInt(String.valueOf(document.get("buy_from"))), accessType);
                }
                int period = document.get("period") != null ? Integer.parseInt(String.valueOf(document.get("period"))) : 1;
                int familyType;
                if (document.get("family_type") != null) {
                    familyType = Integer.parseInt(String.valueOf(document.get("family_type")));
                } else {
                    familyType = 0;
                }
                // The stored product id is derived by productId from the platform, the family type
                // and the raw product_id, which is empty when missing.
                String productId = productId(platform, familyType, document.get("product_id") != null ? String.valueOf(document.get("product_id")) : "");
                int purchaseStatus;
                if (document.get("purchase_status") != null) {
                    purchaseStatus = Integer.parseInt(String.valueOf(document.get("purchase_status")));
                } else {
                    purchaseStatus = 0;
                }
                RemoteProduct product;
                if (accessType == 0) {
                    product = new RemoteProduct(documentId, resolvedCourseId, productId, familyType, accessType, platform, purchaseStatus, 0, false, 0L, 0L, 0L);
                } else {
                    // auto_renewing is cast to Boolean, so a non-boolean value throws and the
                    // whole document yields null.
                    boolean autoRenewing = document.get("auto_renewing") != null && (Boolean) document.get("auto_renewing");
                    long startDate = document.get("start_date") != null ? Long.parseLong(String.valueOf(document.get("start_date"))) : 0L;
                    long endDate = document.get("end_date") != null ? Long.parseLong(String.valueOf(document.get("end_date"))) : 0L;
                    long autoResume = document.get("auto_resume") != null ? Long.parseLong(String.valueOf(document.get("auto_resume"))) : 0L;
                    product = new RemoteProduct(documentId, resolvedCourseId, productId, familyType, accessType, platform, purchaseStatus, period, autoRenewing, startDate, endDate, autoResume);
                }
                // A canceled store subscription (access 1, status 2) shows the canceled prompt
                // once, while the prompt state is 1. It shows only for known product ids and only
                // when the context is the onboarding activity. The prompt state is reset to 0
                // first so it is not shown again.
                if (accessType == 1 && purchaseStatus == 2 && AppPreferences.getCancelPromptState(contextRef.get()) == 1) {
                    if (!AppUtils.getAllProductIds().contains(productId)) {
                        // Only the local variable is nulled. The product built above keeps its id.
                        productId = null;
                    }
                    if (productId != null && contextRef.get() instanceof AuthOnboardingActivity) {
                        AppPreferences.setCancelPromptState(contextRef.get(), 0);
                        ((AuthOnboardingActivity) contextRef.get()).showSubscriptionCanceled(productId);
                    }
                }
                boolean valid = isRemoteProductValid(product);
                product.getAccess();
                product.getState();
                product.getPeriod();
                product.getFamilyType();
                product.isAutoRenewing();
                product.getStartDate();
                product.getEndDate();
                product.getAutoResume();
                if (valid) {
                    return product;
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        return null;
    }

    /**
     * Store and platform-3 subscriptions (access 1) stay valid until their resume time when one is
     * set, otherwise until their end date. Other rows with access 0 or 4 never expire. Access 2
     * gets one extra day after its end, and any other access is valid until its end. Example:
     * access 2 that ended an hour ago is still valid.
     */
    public final boolean isRemoteProductValid(RemoteProduct product) {
        long now = AppUtils.getCurrentTime();
        product.getEndDate();
        product.getPlatform();
        if ((product.getPlatform() != 1 && product.getPlatform() != 3) || product.getAccess() != 1) {
            if (product.getAccess() != 0 && product.getAccess() != 4) {
                if (product.getAccess() == 2) {
                    return product.getEndDate() > now - 86400000L;
                }
                return now < product.getEndDate();
            }
            return true;
        }
        if (product.getAutoResume() == 0L) {
            return product.getEndDate() > now;
        }
        return product.getAutoResume() > now;
    }

    /**
     * Flowers can be offered only when no active access-4 row exists and the current course has no
     * active status.
     */
    public boolean canOfferFlowers() {
        return noActiveFlower && !isCurrentStatusActive(AppUtils.getResolvedValue(contextRef.get(), true));
    }

    /*
     * Clears the state and upload flags of all access 0 rows.
     */
    public void resetPurchaseState() {
        // One zero value is used both as uploaded and as state.
        Integer desiredCourseId = 0;
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("uploaded", desiredCourseId);
            values.put("state", desiredCourseId);
            database.update(tableName, values, "access == ? ", new String[]{String.valueOf(0)});
        }
    }

    /*
     * Clears the purchase details of family products held as member and deletes the "family_plan" row.
     */
    public void migrateFamilyProducts() {
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            ProductPurchase localProduct = loadProductDetails("com.fel.one.family");
            // A yearly offer with family type 2 marks a family plan held as a member. Only then
            // are its purchase entries cleared, on every row of that product id.
            if (localProduct != null && localProduct.getYearly().getFamilyType() == 2) {
                localProduct.clearPurchasedDetails();
                ContentValues values = new ContentValues();
                values.put("productDetails", localProduct.toString());
                database.update(tableName, values, "productId =?", new String[]{"com.fel.one.family"});
            }
            ProductPurchase localProduct1 = loadProductDetails("com.fel.all.family");
            if (localProduct1 != null && localProduct1.getYearly().getFamilyType() == 2) {
                localProduct1.clearPurchasedDetails();
                ContentValues values = new ContentValues();
                values.put("productDetails", localProduct1.toString());
                database.update(tableName, values, "productId =?", new String[]{"com.fel.all.family"});
            }
            // Deletes the "family_plan" rows on every course and platform.
            database.delete(tableName, "productId == ?", new String[]{"family_plan"});
        }
    }

    /*
     * Returns true when a non-Google access of type 5 exists for all courses or the current one.
     */
    public boolean hasActiveFamilyShare() {
        // Uses loadOtherSubscriptions, so only rows with a non-zero state and a course title can
        // count.
        ArrayList<Lesson> courses = loadOtherSubscriptions();
        if (courses != null && !courses.isEmpty()) {
            for (Lesson course : courses) {
                if (course.getUnit() == 5 &&
                        (course.getId() == 0 || course.getId() == AppUtils.getResolvedValue(contextRef.get(), true))) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Play reports no store subscription: drops the purchase details of every stored subscription product.
     */
    public void clearSubscriptions() {
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            // getAllProducts may include an empty placeholder Slot. Only products whose purchase
            // entries are non-null are rewritten.
            for (Slot product : getAllProducts()) {
                ProductPurchase productPurchase = product.getState();
                if (productPurchase != null && productPurchase.getPurchasedDetails() != null) {
                    productPurchase.clearPurchasedDetails();
                    ContentValues values = new ContentValues();
                    values.put("productDetails", productPurchase.toString());
                    // The update matches the product on platform 1 across all courses.
                    database.update(tableName, values, "productId=? and platform=?", new String[]{product.getKey(), "1"});
                }
            }
        }
    }

    /*
     * Deletes the store rows of one product, before a restored purchase of it is saved again.
     */
    public void removeProduct(String productId) {
        Database2 database = Database2.getInstance(contextRef.get());
        // A null id is ignored, so no rows are deleted.
        if (database != null && productId != null) {
            database.delete(tableName, "productId=? and platform=?", new String[]{productId, "1"});
        }
    }

    /*
     * Removes the purchase details of the best offer from stored products whose best offer is no longer valid.
     */
    public void refreshProductDetails() {
        // For each stored product whose best offer is no longer valid, only that offer's course
        // entry is removed and the row is rewritten.
        ArrayList<Slot> products = getAllProducts();
        if (!products.isEmpty()) {
            Database2 database = Database2.getInstance(contextRef.get());
            if (database != null) {
                for (Slot product : products) {
                    ProductPurchase productPurchase = product.getState();
                    if (productPurchase != null) {
                        product.getKey();
                        productPurchase.getBestOffer().isActive();
                        productPurchase.getBestOffer().getEndDate();
                        if (!productPurchase.getBestOffer().isValid()) {
                            productPurchase.removePurchasedDetails(productPurchase.getBestOffer().getCourseId());
                            ContentValues values = new ContentValues();
                            values.put("productDetails", productPurchase.toString());
                            // The update matches every row with this product id, on any course or
                            // platform.
                            database.update(tableName, values, "productId=?", new String[]{product.getKey()});
                        }
                    }
                }
            }
        }
    }

    /* Updates or inserts an active access 0 row for the current course. */
    public void ensurePromoRecords(String library) {
        // The row written is: course = the resolved course, product id = library, or "0" when
        // library is null, platform 1, access 0, period 0, state 1, uploaded 0, and empty details
        // and dates. With no context, nothing happens.
        Integer desiredCourseId = 0, platformField = 1, accessField = 0, periodField = 0, stateField = 1, visibleCount = 0;
        if(contextRef != null && contextRef.get() != null){
            int activeSave;
            String courseField;
            String recordCount;
            Database2 database = Database2.getInstance(contextRef.get());
            activeSave = AppUtils.getResolvedValue(contextRef.get(), true);
            ContentValues values = new ContentValues();
            values.put("courseId", activeSave);
            values.put("productId", String.valueOf(library == null ? desiredCourseId : library));
            values.put("platform", platformField);
            values.put("access", accessField);
            values.put("period", periodField);
            values.put("productDetails", "");
            values.put("renew", desiredCourseId);
            values.put("autoResume", desiredCourseId);
            values.put("state", stateField);
            values.put("uploaded", visibleCount);
            courseField = String.valueOf(activeSave);
            recordCount = String.valueOf(0);
            boolean productFound = database.update(tableName, values, "courseId=? and productId='?' and access=?", new String[]{courseField, recordCount, recordCount}) != 0;
            if (!productFound) {
                // When the update reports no changed row, the same values are inserted as a new
                // row.
                database.insert(tableName, null, values);
            }
        }
    }

    /**
     * Deletes uploaded rows that are not on platform 4, have empty details, a renew time already
     * past, and an access other than 0 or 4. Rows not yet uploaded are never deleted here.
     */
    public void deleteExpiredRecords() {
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            database.delete(tableName, "(platform != 4 and (productDetails IS NULL or productDetails = '')) and ((platform = 4 and renew < ? ) or (platform != 4 and renew < ? )) and access != ? and access != ? and uploaded = 1 ",
                    new String[]{String.valueOf(AppUtils.getCurrentTime() - 86400000L),
                            String.valueOf(AppUtils.getCurrentTime()), String.valueOf(0), String.valueOf(4)});
        }
    }

    /**
     * Upserts one remote product, keyed by course, product id, access and period. applyFreeFilter
     * and zeroIfFree adjust the course and period first. The row is always marked uploaded because
     * it came from the server. The platform column is set on update only for platform 1, and an
     * insert adds platform and access.
     */
    public final void saveRemoteProduct(RemoteProduct product) {
        isKnownSku(product.getProductId(), product.getPlatform());
        int courseId = applyFreeFilter(product.getProductId(), product.getCourseId(), product.getPlatform());
        int period = zeroIfFree(product.getPlatform(), product.getPeriod());
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            // The details JSON is built before writing and reads the currently stored details, so
            // the merge uses the row's old contents.
            String details = buildProductDetailsJson(product);
            ContentValues values = new ContentValues();
            values.put("productId", product.getProductId());
            values.put("courseId", courseId);
            values.put("period", period);
            // renew holds the end date only for timed accesses. Access 0 and 4 store 0.
            values.put("renew", product.getAccess() != 0 && product.getAccess() != 4 ? product.getEndDate() : 0L);
            values.put("autoResume", product.getAutoResume());
            values.put("state", product.getState());
            values.put("uploaded", 1);
            values.put("productDetails", details);
            if (product.getPlatform() == 1) {
                values.put("platform", 1);
            }
            int rowsAffected = database.update(tableName, values, "courseId=? and productId=? and access =? and period = ?",
                    new String[]{String.valueOf(courseId), product.getProductId(), String.valueOf(product.getAccess()), String.valueOf(period)});
            product.getAccess();
            product.getProductId();
            product.getEndDate();
            product.isAutoRenewing();
            product.getState();
            product.getAutoResume();
            product.getPlatform();
            if (rowsAffected == 0) {
                values.put("platform", product.getPlatform());
                values.put("access", product.getAccess());
                database.insert(tableName, null, values);
            }
        }
    }

    public void setDoneListener(DoneListener listener) {
        ListenerHolder.setDoneListener(ensureListeners(), listener);
    }

    /**
     * True when any purchase entry names a course other than courseId. Entries without course_id
     * are ignored. Example: entries for courses 3 and 12 with courseId 12 give true. A JSON error
     * gives false.
     */
    public final boolean hasOtherCourseProduct(int courseId, ProductPurchase prod) {
        try {
            JSONArray purchases = prod.getPurchasedDetails();
            if (purchases != null && purchases.length() > 0) {

                for (int i = 0; i < purchases.length(); i++) {
                    JSONObject prd = purchases.getJSONObject(i);
                    if (prd != null && !prd.isNull("course_id") && prd.getInt("course_id") != courseId) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return false;
    }

    public void setErrorListener(ErrorListener listener) {
        ListenerHolder.setErrorListener(ensureListeners(), listener);
    }

    /**
     * Store subscriptions are checked first. Then the per-course lifetime base and its seven
     * discount variants are checked in order, stopping at the first that holds a purchase for
     * another course.
     */
    public boolean hasOtherCourseAccess() {
        boolean res = hasOwnedCourseAccess();
        if (!res) {
            int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
            LifetimeProduct lifetimeCourse = getActiveLifetimeStatus();
            if (hasOtherCourseProduct(courseId, lifetimeCourse.getProduct())) {
                return true;
            } else if (hasOtherCourseProduct(courseId, lifetimeCourse.getOff10().getProduct())) {
                return true;
            } else if (hasOtherCourseProduct(courseId, lifetimeCourse.getOff20().getProduct())) {
                return true;
            } else if (hasOtherCourseProduct(courseId, lifetimeCourse.getOff30().getProduct())) {
                return true;
            } else if (hasOtherCourseProduct(courseId, lifetimeCourse.getOff40().getProduct())) {
                return true;
            } else if (hasOtherCourseProduct(courseId, lifetimeCourse.getOff50().getProduct())) {
                return true;
            } else if (hasOtherCourseProduct(courseId, lifetimeCourse.getOff60().getProduct())) {
                return true;
            } else return hasOtherCourseProduct(courseId, lifetimeCourse.getOff70().getProduct());
        }

        return res;
    }

    /**
     * Posts GameEvent 22 when the status is not a store subscription, is in state 0, 1 or 5, or
     * has already ended. Otherwise, when shouldShowPromo allows it, it posts 21 with the state and
     * end time. State 2 gets 21 only with 0 to 14 whole days left, and 22 otherwise. When
     * shouldShowPromo refuses, nothing is posted.
     */
    public void notifyAccessState() {
        if (contextRef.get() != null) {
            if (cachedStatus == null) {
                cachedStatus = getCachedStatus(AppUtils.getResolvedValue(contextRef.get(), true));
            }
            cachedStatus.getName();
            cachedStatus.getStars();
            cachedStatus.getMoves();

            if (cachedStatus.getStars() == 1) {
                if (cachedStatus.getMoves() == 0 ||
                        cachedStatus.getMoves() == 1 ||
                        cachedStatus.getMoves() == 5 ||
                        cachedStatus.getDuration() < AppUtils.getCurrentTime()) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(22));
                    return;
                } else if (AppUtils.shouldShowPromo(contextRef.get(), cachedStatus)) {
                    if (cachedStatus.getMoves() == 2) {
                        // Integer division truncates the days. Example: 13.9 days left gives 13
                        // and posts 21, while 14.5 days gives 14 and also posts 21.
                        int leftDays = (int) ((cachedStatus.getDuration() - AppUtils.getCurrentTime()) / 86400000L);
                        if (leftDays < 0 || leftDays > 14) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(22));
                            return;
                        }
                    }
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(21, cachedStatus.getMoves(), cachedStatus.getDuration()));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(22));
            }
        }
    }

    /**
     * True when any all-course store subscription row holds a purchase for another course. The
     * cursor is closed before the early return as well.
     */
    public boolean hasOwnedCourseAccess() {
        int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform = 1 and access = 1 And courseId = 0");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        Slot course = cursorToProduct(cursor);
                        if (course.getState().hasOtherCourse(courseId)) {
                            cursor.close();
                            return true;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The current course uses the cached status. Any other course forces a rebuild, which replaces
     * the shared cachedStatus. In both branches cachedStatus is the status just checked, and a
     * source of 2 never counts as active.
     */
    public boolean hasActiveCourseAccess(int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        if (resolvedCourseId == AppUtils.getResolvedValue(contextRef.get(), true)) {

            boolean result = isStatusActive(getCachedStatus(resolvedCourseId), resolvedCourseId);
            return result && cachedStatus.getStars() != 2;
        } else {
            boolean result = isStatusActive(refreshCachedStatus(resolvedCourseId), resolvedCourseId);
            return result && cachedStatus.getStars() != 2;
        }
    }

    /**
     * For a status that applies to all courses or to this course: state 5 is active only with no
     * resume time, state 2 until its end, states 0 and 4 never, and any other state always. For a
     * status of another course it returns the lazy family check. In state 0 that check runs once,
     * looking for a stored user purchase that is a known product. A null status also returns the
     * family check.
     */
    public final boolean isStatusActive(LevelSession data, int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        boolean isActive = false;
        if (data != null) {
            data.getId();
            data.getStars();
            data.getMoves();
            data.getDuration();
            if (data.getId() == 0 || data.getId() == resolvedCourseId) {
                if (data.getMoves() == 5) {
                    return data.getLastPlayed() == 0;
                } else if (data.getMoves() == 2) {
                    return data.getDuration() > AppUtils.getCurrentTime();
                } else if (data.getMoves() == 0 || data.getMoves() == 4) {
                    return false;
                }
                return true;
            } else {
                // Access for another course: checked once whether a stored user purchase is a known product.
                if (familyCheckState == -1 && data.getMoves() == 0) {
                    familyCheckState = 0;

                    boolean isFamilyPlan = false;
                    Set<String> sets = AppPreferences.getAllUserPurchases(contextRef.get());
                    ArrayList<String> products = AppUtils.getAllProductIds();
                    if (sets != null && !sets.isEmpty()) {
                        for (String pr : sets) {
                            if (products.contains(pr)) {
                                isFamilyPlan = true;
                                break;
                            }
                        }
                    }
                    if (isFamilyPlan) {
                        familyCheckState = 1;
                    }
                }
            }
        }

        // Reached for a null status or another course's status, so the answer rests only on the
        // cached family check.
        isActive = familyCheckState == 1;


        return isActive;
    }

    /**
     * Example: the current status ends at T and an offer for course 0 ends at T + 1 with a valid
     * state, so it is better. The same offer for another course is not.
     */
    public final boolean isBetterProduct(ProductPurchase.OfferDetail subscription, LevelSession data, int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        if (subscription != null && subscription.isValid() && subscription.getEndDate() > data.getDuration()) {
            return subscription.getCourseId() == 0 || subscription.getCourseId() == resolvedCourseId;
        }
        return false;
    }

    /**
     * Builds a Slot from the current row. Known product ids get key 1 and any other id is parsed
     * as an int, so a non-numeric unknown id throws NumberFormatException. Unparseable details
     * leave an empty ProductPurchase. A null cursor gives an empty Slot.
     */
    public final Slot cursorToProduct(Cursor cursor) {
        if (cursor != null) {
            String productId = cursor.getString(cursor.getColumnIndex("productId"));
            cursor.getLong(cursor.getColumnIndex("renew"));
            boolean isVisible = AppUtils.getAllProductIds().contains(productId);
            int productKey = isVisible ? 1 : Integer.parseInt(productId);
            cursor.getInt(cursor.getColumnIndex("state"));
            int isUploaded = cursor.getInt(cursor.getColumnIndex("uploaded"));
            String state1 = cursor.getString(cursor.getColumnIndex("productDetails"));
            ProductPurchase productState = new ProductPurchase();

            if (state1 != null && !state1.isEmpty()) {
                try {
                    productState = new ProductPurchase(AppUtils.getResolvedValue(contextRef.get(), true), new JSONObject(state1));
                } catch (JSONException e) {
                    e.getMessage();
                }
            }

            Slot result = new Slot(productId, productState, productKey, isUploaded == 1);
            return result;

        }
        return new Slot();
    }

    // Only Google Play rows (platform 1) of a known product id qualify.
    public final boolean isKnownSku(String productId, int state) {
        return state == 1
                && (AppUtils.getAllProductIds().contains(productId)
                || AppUtils.getAllProductIds().contains(productId));
    }

    /**
     * A row is usable when its getDuration is later than the current status, it applies to course
     * 0 or the resolved course, and getCount is non-zero. It must also not have expired;
     * getPosition 4 gets one extra day. Example: a getPosition 4 row that ended an hour ago still
     * qualifies.
     */
    public final boolean isSubscriptionUsable(Lesson subscription, LevelSession data, int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        if(subscription != null){
            if((subscription.getDuration() > data.getDuration())){
                subscription.getUnit();
                subscription.getId();
                subscription.getDuration();
                subscription.getStars();
                subscription.getCount();
                if(subscription.getId() == 0 || subscription.getId() == resolvedCourseId){
                    if(subscription.getCount() != 0
                            && ((subscription.getPosition() == 4 && subscription.getDuration() > (AppUtils.getCurrentTime() - 86400000L))
                            || (subscription.getPosition() != 4 && subscription.getDuration() > AppUtils.getCurrentTime()))){
                        return true;
                    }
                }
            }
        }
        return  false;
    }

    /**
     * The current course reuses the cache when its id matches. Any other course forces a rebuild
     * that replaces the shared cachedStatus.
     */
    public boolean isCurrentStatusActive(int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        if (resolvedCourseId == AppUtils.getResolvedValue(contextRef.get(), true)) {
            return isStatusActive(getCachedStatus(resolvedCourseId), resolvedCourseId);
        } else {
            return isStatusActive(refreshCachedStatus(resolvedCourseId), resolvedCourseId);
        }
    }

    /**
     * Scans platform-1 subscription rows (access 1) and returns the first whose best offer is
     * active. With isLegacy it needs a subscription product bought for the current course. Without
     * it, it needs another product bought for all courses (course 0). With no match it returns an
     * empty Slot.
     */
    public Slot findPremiumProduct(boolean isLegacy) {
        Slot product = null;
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null) {
            Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform = 1 and access = 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        boolean isSubProduct = AppUtils.isSubscriptionProduct(cursor.getString(cursor.getColumnIndex("productId")));
                        if ((isLegacy && isSubProduct) || !isLegacy && !isSubProduct) {

                            Slot oldProduct = cursorToProduct(cursor);
                            if (oldProduct.getState().getBestOffer().isActive()) {
                                if ((isLegacy && oldProduct.getState().getBestOffer().getCourseId() == AppUtils.getResolvedValue(contextRef.get(), true)) || (!isLegacy && oldProduct.getState().getBestOffer().getCourseId() == 0)) {
                                    product = oldProduct;
                                    break;
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        if (product == null) {
            return new Slot();
        } else {
            return product;
        }
    }

    /**
     * True when renew is set and falls after one day before now. Example: renew set two hours ago
     * gives true, and renew 0 always gives false.
     */
    public final boolean isRecentlyRenewed(long renew) {
        Calendar calendar = AppUtils.getLocalCalendar();

        calendar.setTimeInMillis(AppUtils.getCurrentTime());
        return renew != 0 && renew > calendar.getTimeInMillis() - 86400000L;
    }

    /**
     * With the flag off, or on any error, the answer is true, meaning no active access-4 row
     * exists.
     */
    public final boolean checkNoActiveFlower() {
        boolean isNoActive = true;
        try {
            if (AppUtils.isFlagEnabled(contextRef.get())) {
                Database2 database = Database2.getInstance(contextRef.get());

                Cursor cursor = database.rawQuery("Select state from " + tableName + " where (courseId = 0 or courseId = " + AppUtils.getResolvedValue(contextRef.get(), true) + ") and access = 4 and state = 1");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        isNoActive = false;
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }

        return isNoActive;
    }

    /**
     * The id is mapped only when the flag is enabled and dataStore reports itself active.
     * Otherwise it is returned unchanged.
     */
    public final int resolveCourseId(int resolvedId) {
        int resolvedCourseId;
        if (AppUtils.isFlagEnabled(contextRef.get()) && dataStore.isActive(contextRef.get())) {
            resolvedCourseId = dataStore.resolve(resolvedId);
        } else {
            resolvedCourseId = resolvedId;
        }
        return resolvedCourseId;
    }

    /**
     * Collects {type, course, state} entries for everything granting access. The all-course
     * lifetime adds {0,0,1} and a lifetime for this course adds {0,course,1}. Each stored product
     * with a valid best offer for course 0 or this course adds {1,course,state}. Recently renewed
     * rows from other platforms add {getUnit, id, getCount}. An empty result becomes the single
     * entry {-1,0,0}.
     */
    public final ArrayList<int[]> buildAccessList(int resolvedId) {
        int resolvedCourseId = resolveCourseId(resolvedId);
        ArrayList<int[]> accessList = new ArrayList<>();
        LifetimeProduct lifetimeCourse = getLifetimeProduct();
        if (lifetimeCourse != null && lifetimeCourse.isPresent()) {
            int[] ar = new int[3];
            ar[0] = 0;
            ar[2] = 1;
            accessList.add(ar);
        }

        LifetimeProduct activeCourse = getActiveLifetimeStatus();
        if (activeCourse != null && activeCourse.isPresent() && activeCourse.getCourseId() == resolvedCourseId) {
            accessList.add(new int[]{0, resolvedCourseId, 1});
        }

        ArrayList<Slot> activeProducts = getAllProducts();
        if (activeProducts != null && !activeProducts.isEmpty()) {
            for (Slot prod : activeProducts) {
                if (prod.getState().getBestOffer().isValid() && (prod.getState().getBestOffer().getCourseId() == 0 || prod.getState().getBestOffer().getCourseId() == resolvedCourseId)) {

                    accessList.add(new int[]{1, prod.getState().getBestOffer().getCourseId(), prod.getState().getBestOffer().getState()});
                }
            }
        }

        ArrayList<Lesson> courses = loadOtherSubscriptions();
        if (courses != null && !courses.isEmpty()) {

            for (Lesson course : courses) {
                course.getId();
                course.getUnit();
                course.getCount();

                if (course.getId() == 0 || course.getId() == resolvedCourseId) {
                    if (isRecentlyRenewed(course.getDuration())) {

                        accessList.add(new int[]{course.getUnit(), course.getId(), course.getCount()});
                    }
                }
            }
        }
        if (accessList.isEmpty()) {
            int[] ar = new int[3];
            ar[0] = -1;
            accessList.add(ar);
        }
        return accessList;
    }

    /**
     * Saves the base lifetime offer and its seven discount variants, each written only when the
     * store returned a price for it.
     */
    public void saveAllProducts(LifetimeProduct course) throws JSONException {
        Database2 database = Database2.getInstance(contextRef.get());
        if (database != null && course != null) {
            saveProductIfActive(database, course);
            saveProductIfActive(database, course.getOff10());
            saveProductIfActive(database, course.getOff20());
            saveProductIfActive(database, course.getOff30());
            saveProductIfActive(database, course.getOff40());
            saveProductIfActive(database, course.getOff50());
            saveProductIfActive(database, course.getOff60());
            saveProductIfActive(database, course.getOff70());
        }
    }

    /**
     * Returns every all-course store subscription row. Unlike loadProductsByIds, it adds no
     * placeholder, so the list can be empty.
     */
    public final ArrayList<Slot> loadActiveSubscriptions() {
        ArrayList<Slot> products = new ArrayList<>();
        if (contextRef.get() != null) {
            Database2 database = Database2.getInstance(contextRef.get());
            if (database != null) {
                Cursor cursor = database.rawQuery("Select * from " + tableName + " where platform = 1 and access = 1 and courseId = 0");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            Slot product = cursorToProduct(cursor);
                            products.add(product);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }
        return products;
    }

    /**
     * The update writes only productId into a row keyed by the same course and id, so it acts as
     * an existence check. A missing row is inserted as active and not uploaded. The remove-ads id
     * gets access 4 and others access 0. Exceptions are recorded in Crashlytics instead of being
     * thrown.
     */
    public void ensureFlowerProduct(String productId) {
        Integer desiredCourseId = 0, platformField = 1, accessField = 0, periodField = 0, stateField = 1, visibleCount = 0;
        try {
            Database2 database = Database2.getInstance(contextRef.get());
            if (database != null && productId != null) {
                int activeSave;
                ContentValues values = new ContentValues();
                values.put("productId", productId);
                activeSave = AppUtils.getResolvedValue(contextRef.get(), true);
                boolean productFound = database.update(tableName, values, "courseId=? and productId=?", new String[]{String.valueOf(activeSave), productId}) != 0;
                if (!productFound) {
                    values.put("courseId", AppUtils.getResolvedValue(contextRef.get(), true));
                    values.put("platform", platformField);
                    values.put("access", productId.equalsIgnoreCase("sku_norvotix_remove_ads") ? 4 :  accessField);
                    values.put("period", periodField);
                    values.put("productDetails", "");
                    values.put("state", stateField);
                    values.put("uploaded", visibleCount);
                    values.put("renew", desiredCourseId);
                    values.put("autoResume", desiredCourseId);
                    database.insert(tableName, null, values);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A one-shot read of the same access collection that fetchRemoteStatus listens to, with the
     * documents fed through applyRemoteList. On a failed task getResult throws and the exception
     * is ignored.
     */
    public void fetchFlowerStatus() {
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        if (authUser != null && AppUtils.getNetworkType(contextRef.get()) != 0) {
            FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                    .document(AppUtils.getUserId(contextRef.get(), authUser)).collection("access").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            try {
                                if (task.getResult() != null) {
                                    applyRemoteList(task.getResult().getDocuments());
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
        }
    }

    /**
     * buildAccessList resolves the id again, so the id is mapped twice when the mapping is active.
     */
    public ArrayList<int[]> getAccessList(int resolvedId) {
        return buildAccessList(resolveCourseId(resolvedId));
    }

    /**
     * Reports a flower action for a course through the callable. The account sync is started but
     * not waited for. A failed call reports the upload-error string to the error listener and logs
     * to Crashlytics. A reply with data marks the rows uploaded and passes any error code's
     * message to the listener, or null when there is no error. A reply without data counts as an
     * upload error.
     */
    public void uploadFlowersSubscription(String action, int courseId) {
        int resolvedCourseId = resolveCourseId(courseId);
        if (contextRef != null && contextRef.get() != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("action", action);
            data.put("course_id", resolvedCourseId);
            new AccountSync().syncUser(contextRef.get());
            FirebaseFunctions.getInstance().getHttpsCallable("notificationClientFlower_V2").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(Task<HttpsCallableResult> task) {
                    if (!task.isSuccessful()) {
                        Objects.toString(task.getException());
                        if (listeners != null && ListenerHolder.getErrorListener(listeners) != null) {
                            ListenerHolder.getErrorListener(listeners)
                                    .onError(contextRef.get().getResources().getString(StringIds.uploadError));
                        }
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("uploadFlowersSubscription exception1: " + task.getException()));
                        return;
                    }
                    if (task.getResult() != null && task.getResult().getData() != null) {
                        markUploaded(resolvedCourseId, String.valueOf(2), 1);
                        // The result is cast to HashMap, so a reply that is not a map throws
                        // inside the callback.
                        HashMap<?, ?> response = (HashMap<?, ?>) task.getResult().getData();
                        if (response.containsKey("error")) {
                            HashMap<?, ?> error = (HashMap<?, ?>) response.get("error");
                            // A code written as the text "null" is treated as having no code, so
                            // the listener is not called.
                            if (error != null && error.containsKey("code")
                                    && !String.valueOf(error.get("code")).equalsIgnoreCase("null")) {
                                int code = Integer.parseInt(String.valueOf(error.get("code")));
                                String message = AppUtils.getErrorMessage(contextRef.get(), code);
                                if (listeners != null && ListenerHolder.getErrorListener(listeners) != null) {
                                    ListenerHolder.getErrorListener(listeners).onError(message);
                                }
                            }
                        } else if (listeners != null && ListenerHolder.getErrorListener(listeners) != null) {
                            ListenerHolder.getErrorListener(listeners).onError(null);
                        }
                        response.toString();
                        return;
                    }
                    if (listeners != null && ListenerHolder.getErrorListener(listeners) != null) {
                        ListenerHolder.getErrorListener(listeners)
                                .onError(contextRef.get().getResources().getString(StringIds.uploadError));
                    }
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("uploadFlowersSubscription exception2: "));
                }
            });
        }
    }

    /**
     * Returns the same object, mutated. When the stored row for this product has an active best
     * offer, the stored entry for that offer's course is copied into the new details. If the new
     * best offer is for the same course and has a token, that token replaces the stored one, and
     * family offers get family_type 1. Without an active stored offer the product is returned
     * unchanged.
     */
    public ProductPurchase mergePurchaseToken(ProductPurchase product) {
        Objects.toString(product.getPurchasedDetails());
        ProductPurchase oldProduct = loadProductDetails(product.getProductId());
        if (!oldProduct.toString().isEmpty() && !oldProduct.getProductId().isEmpty() && oldProduct.getBestOffer().isActive()) {

            try {
                JSONObject oldDetails = null;
                JSONObject newDetails = null;
                newDetails = product.getPurchasedDetail(product.getBestOffer().getCourseId());

                oldDetails = oldProduct.getPurchasedDetail(oldProduct.getBestOffer().getCourseId());
                Objects.toString(newDetails);
                if (oldDetails != null) {

                    if (newDetails != null && !oldDetails.isNull("course_id") && !newDetails.isNull("course_id") && oldDetails.getInt("course_id") == newDetails.getInt("course_id")) {
                        if (!newDetails.isNull("purchaseToken")) {
                            oldDetails.put("purchaseToken", newDetails.get("purchaseToken"));
                            if (product.getBestOffer().isFamily()) {
                                oldDetails.put("family_type", 1);
                            }
                        }
                    }
                    product.addPurchasedDetail(oldDetails);
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return product;
    }

    /**
     * Creates the holder on first use so the setters can store a listener before any callback
     * runs.
     */
    public ListenerHolder ensureListeners() {
        if (listeners != null) return listeners;
        listeners = new ListenerHolder();
        return listeners;
    }

    /**
     * Receives upload failures from uploadFlowersSubscription. Null means the call succeeded
     * without an error.
     */
    public interface ErrorListener {
        void onError(String error);
    }

    /**
     * Called at the end of every applyRemoteList run, whether or not the document list was empty.
     */
    public interface DoneListener {
        void onFinished();
    }

    /**
     * Holds one done listener and one error listener. Setting a new one replaces the previous one.
     */
    public static class ListenerHolder {
        public DoneListener doneListener;
        public ErrorListener errorListener;
        static void setDoneListener(ListenerHolder holder, DoneListener listener) {
            holder.doneListener = listener;
        }
        static DoneListener getDoneListener(ListenerHolder holder) {
            return holder.doneListener;
        }

        static void setErrorListener(ListenerHolder holder, ErrorListener listener) {
            holder.errorListener = listener;
        }

        static ErrorListener getErrorListener(ListenerHolder holder) {
            return holder.errorListener;
        }
    }
}
