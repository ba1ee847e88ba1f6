/*
 * Runs the app's store billing as one shared object: it loads product details, restores owned
 * purchases, launches purchase flows and applies their results. A purchase sets
 * purchaseInProgress, syncs the account to get a user id, connects the client and opens the store
 * sheet. When the store reports billing unavailable, non-game products fall back to a signed web
 * checkout URL. Results reach onPurchasesUpdated, which checks signatures, may validate with a
 * server while the token waits in preferences, and then acknowledges, consumes or records the
 * purchase. Loads report through one-shot callbacks that are cleared after firing, and share the
 * weak context and the lifetime product holders.
 */
package com.norvotix.utils;



import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.norvotix.activities.AuthOnboardingActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dialogs.MessageDialog;
import app.config.GamePackagesConfig;
import products.LifetimeProduct;
import res.Strings;
import app.billing.CountStats;
import app.billing.SubscriptionManager;
import app.model.Slot;
import app.media.RemoteConfigReader;
import app.media.SignatureVerifier;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import com.android.volley.Request;

/**
 * Receives every purchase update from the client it builds, because the constructor registers this
 * object as the client's PurchasesUpdatedListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Shared instance created lazily by getInstance; later calls reuse it and only swap the
     * context it points to.
     */
    public static BillingManager instance;

    /**
     * Held weakly so the long-lived shared object does not keep an activity alive; most methods
     * call get() on it and expect a live context at the moment they run.
     */
    public WeakReference<Context> contextRef;

    /**
     * Persistent store of product and purchase state; several handlers reassign it from
     * SubscriptionManager.getInstance with the current context before using it.
     */
    public SubscriptionManager dataStore;

    /**
     * Guard against starting a second purchase. startPurchaseCheck and startLifetimePurchase set
     * it; onPurchasesUpdated, onBillingError, account-sync errors, connection failures, a null
     * activity and the web checkout path clear it.
     */
    public boolean purchaseInProgress = false;
    /**
     * Legacy BillingProcessor built in showSyncDialog and handed to RefreshTask through a weak
     * reference for the owned-purchase sync.
     */
    public BillingProcessor progressDialog;
    /**
     * Holds the one-shot load callbacks; created on demand by ensureCallbackHolder, so it stays
     * null until one of the setters runs.
     */
    public CallbackHolder callbackHolder;
    /**
     * All-courses lifetime product with its 30off and 50off variants attached; built from store
     * details in queryInAppProductsWithLimit and filled with owned purchases by
     * recordLifetimePurchase.
     */
    public LifetimeProduct lifetimeProducts;
    public LifetimeProduct oneLifetimeProducts;
    /**
     * Built once in the constructor; the query and purchase methods start a connection themselves
     * whenever isReady() is false.
     */
    public final com.android.billingclient.api.BillingClient billingClient;

    /**
     * Receives onPurchase and onPurchaseFailed for every purchase result; unlike the load
     * callbacks it is not cleared after use.
     */
    public PurchaseListenerHolder listenerHolder;

    /**
     * The first call creates the instance with this context. Later calls keep the same billing
     * client and store and only rebind the weak context through updateContext.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null) instance = new BillingManager(context);
        else instance.updateContext(context);

        return instance;
    }

    /**
     * enablePendingPurchases lets the client report purchases that are not paid yet; they reach
     * onPurchasesUpdated with a state other than 1, and the handlers check the state before
     * acknowledging or consuming.
     */
    public BillingManager(Context context) {
        contextRef = new WeakReference<>(context);
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        dataStore = SubscriptionManager.getInstance(context);
    }

    /**
     * Each load setter replaces the previous listener; the code that fires a load listener clears
     * it, so callers must set it again before every load.
     */
    public void setSubscriptionCallback(SubscriptionListener listener) {
        ensureCallbackHolder().setSubscriptionListener(listener);
    }

    public void setPurchaseListener(PurchaseListener listener) {
        ensureListenerHolder().setListener(listener);
    }

    public void setInAppListener(InAppListener listener) {
        ensureCallbackHolder().setInAppListener(listener);
    }

    public void setProductCallback(ProductCallback callback) {
        ensureCallbackHolder().setProductCallback(callback);
    }

    /**
     * Web checkout used instead of the store. It first looks up the device's country; only when
     * RemoteConfigReader accepts that country does it build a signed URL and open it with
     * ACTION_VIEW. An unsupported country is reported as code 3 through onBillingError, and a
     * failed country lookup in fetchCountry ends the same way, so both paths clear the progress
     * flag.
     */
    public final void launchBillingFlow(final Activity activity, final String userId, final ProductPurchase.OfferDetail selectedOffer) {
        fetchCountry(activity, new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Volley hands the response over as Object; the string body is passed to b for
                // parsing.
                b((String) response);
            }

            public void b(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when the field is missing, which lands in the
                    // catch below and only releases the progress flag.
                    String countryCode = json.getString("country");
                    RemoteConfigReader reader = new RemoteConfigReader();
                    if (reader.isCountrySupported(activity, countryCode)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is released before leaving the app, so returning from
                                // the browser allows a new attempt; the outcome of the web
                                // checkout does not come back through onPurchasesUpdated.
                                purchaseInProgress = false;
                                int courseId;
                                // A course id is sent only for one-course lifetime products,
                                // subscription products and one-subscription ids; every other
                                // product sends course 0.
                                if (AppUtils.isAvailableSku(selectedOffer.getProductId())
                                        || AppUtils.isSubscriptionProduct(selectedOffer.getProductId())
                                        || AppUtils.getOneSubscriptionIds().contains(selectedOffer.getProductId())) {
                                    courseId = AppUtils.getResolvedValue(contextRef.get(), true);
                                } else {
                                    courseId = 0;
                                }

                                int days = 0;
                                // Trial days come from the offer id, compared without case:
                                // freetrial3 gives 3, freetrial gives 7, any other offer gives 0.
                                if (selectedOffer.getOffer().equalsIgnoreCase("freetrial3")) days = 3;
                                else if (selectedOffer.getOffer().equalsIgnoreCase("freetrial"))
                                    days = 7;

                                // Example: product com.fel.one.subscription with base plan p3m
                                // gives the key one_3month.
                                String productKey = buildProductKey(
                                        selectedOffer.getProductId(),
                                        selectedOffer.getBasePlan()
                                );
                                Uri uri = Uri.parse(
                                        buildPurchaseUrl(
                                                userId,
                                                courseId,
                                                productKey,
                                                selectedOffer.getPriceAmountMicros(),
                                                selectedOffer.getPriceCurrencyCode(),
                                                days
                                        )
                                );
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                            }
                        });

                    } else {
                        // Code 3 is the store's billing-unavailable code, so this error goes
                        // through the same throttled reporting as store failures.
                        onBillingError(3);
                    }

                } catch (JSONException e) {
                    purchaseInProgress = false;
                }
            }

        });
    }

    /**
     * Maps a store product and base plan to the short key carried in the checkout URL. Lifetime
     * SKUs are checked first, so their base plan is ignored. The one-course subscription maps p1m,
     * p3m, p6m and p12m to one_ keys, and any other product maps them to all_ keys. A base plan
     * outside those four falls through to all_lifetime in both subscription branches; for example
     * com.fel.one.subscription with p2m gives all_lifetime.
     */
    public final String buildProductKey(String productId, String basePlanId) {
        if (AppUtils.isAvailableSku(productId)) {
            return "one_lifetime";
        } else if (AppUtils.isSkuKnown(productId)) {
            return "all_lifetime";
        } else if (productId.equalsIgnoreCase("com.fel.one.subscription")) {
            switch (basePlanId) {
                case "p1m":
                    return "one_1month";
                case "p3m":
                    return "one_3month";
                case "p6m":
                    return "one_6month";
                case "p12m":
                    return "one_12month";
            }
            return "all_lifetime";
        } else {
            switch (basePlanId) {
                case "p1m":
                    return "all_1month";
                case "p3m":
                    return "all_3month";
                case "p6m":
                    return "all_6month";
                case "p12m":
                    return "all_12month";
            }
            return "all_lifetime";
        }
    }

    /**
     * Builds the checkout path with fields in a fixed order that whatever parses it must follow:
     * days, user, currency, price in micros, course slot, product key, then the hash. Example: 7,
     * u1, USD, 4990000, 2, one_1month gives 7/u1/USD/4990000/2/one_1month/ followed by the hash,
     * all appended to the fixed checkout base address.
     */
    public final String buildPurchaseUrl(
            String userId,
            int courseSlot,
            String productKey,
            long priceAmountMicros,
            String priceCurrencyCode,
            int days
    ) {

        // The hash is computed from every field in the path except days.
        String md5 = buildSignature(
                userId,
                courseSlot,
                productKey,
                priceAmountMicros,
                priceCurrencyCode
        );

        String path = days + "/"
                + userId + "/"
                + priceCurrencyCode + "/"
                + priceAmountMicros + "/"
                + courseSlot + "/"
                + productKey + "/"
                + md5;

        return "https://buy.example/purchase-paddle/" + path;
    }

    /**
     * Joins the fields with no separators in the order user, slot, key, micros, currency, appends
     * a fixed suffix and passes the whole string to AppUtils.md5Hash. Example: u1, 2, one_1month,
     * 4990000, USD give u12one_1month4990000USD before the suffix. Changing the order, the fields
     * or the suffix changes every hash this method produces.
     */
    public final String buildSignature(
            String userId,
            int courseSlot,
            String productKey,
            long priceAmountMicros,
            String priceCurrencyCode) {

        return AppUtils.md5Hash(
                userId +
                        courseSlot +
                        productKey +
                        priceAmountMicros +
                        priceCurrencyCode + "SIGNATURE_SALT_PLACEHOLDER");
    }

    /**
     * Store purchase of a single product without an offer token, reached from
     * startLifetimePurchase. It queries details for that one product and launches the flow with
     * the user id as account id and a JSON payload as profile id. Only the launch result is
     * handled here; the purchase itself arrives later in onPurchasesUpdated.
     */
    public final void startSubscriptionFlow(Activity activity, final String obfuscatedId, final ProductPurchase productPurchase) {

        // A null activity releases the progress flag so that a later purchase is not blocked.
        if (activity == null) {
            purchaseInProgress = false;
            return;
        }

        final Activity activityInstance = activity;
        String productId = productPurchase.getProductId();
        String productType = productPurchase.getProductType();

        // Only one product is requested, so only the first entry of the answer is used below.
        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());

        final QueryProductDetailsParams queryDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                int count = productDetailsList.size();

                // Response code 0 is the billing library's OK; any other code, or an empty answer,
                // only releases the flag in the else branch.
                if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                    ImmutableList productDetailsParamsList =
                            ImmutableList.of(com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails((ProductDetails) productDetailsList.get(0))
                                    .build());

                    // The profile id carries the payload from AppUtils.buildJsonPayload for this
                    // product, and the account id is the user id delivered by AccountSync.
                    com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(obfuscatedId)
                            .setObfuscatedProfileId(AppUtils.buildJsonPayload(contextRef.get(), productPurchase.getProductId()))
                                        .build();

                    BillingResult result = billingClient.launchBillingFlow(activityInstance, billingFlowParams);

                    int billResponseCode = result.getResponseCode();
                    // A non-zero launch code means the store sheet did not open. For non-game
                    // products, code 3 (billing unavailable) switches to the web checkout with the
                    // product's one-time offer; game packages and every other code go to
                    // onBillingError, which also clears the progress flag.
                    if (billResponseCode != 0) {
                        if (!AppUtils.isGamePackage(productPurchase.getProductId())) {
                            if (billResponseCode == 3) {
                                launchBillingFlow(activityInstance, obfuscatedId, productPurchase.getOneTimeOffer());
                            } else {
                                onBillingError(billResponseCode);
                            }
                        } else {
                            onBillingError(billResponseCode);
                        }
                    }
                } else {
                    // the store answered no product: nothing to buy, the purchase is released
                    purchaseInProgress = false;
                }
            }
        });
    }

    /**
     * Looks up owned subscriptions so startUpgradeFlow can replace an existing one. The first
     * owned subscription is passed on, or null when the query fails or finds none, so a failed
     * query leads to a fresh purchase rather than a replacement.
     */
    public final void startSubscriptionPurchase(Activity activity, final String obfuscatedId, final ProductPurchase.OfferDetail offerDetail) {

        if (activity == null) {
            purchaseInProgress = false;
            return;
        }

        final Activity activityInstance = activity;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List alreadyPurchases) {
                if (billingResult.getResponseCode() == 0 && !alreadyPurchases.isEmpty()) {
                    startUpgradeFlow(activityInstance, obfuscatedId, (Purchase) alreadyPurchases.get(0), offerDetail);
                } else {
                    startUpgradeFlow(activityInstance, obfuscatedId, null, offerDetail);
                }
            }
        });
    }

    /**
     * Launches a subscription purchase for the chosen offer, replacing existingPurchase when one
     * is given. Product details are queried inside the callback of a further owned-subscription
     * query, so both store calls complete before the flow launches. The offer token selects base
     * plan and offer, and the profile id carries JSON from AppUtils.buildRequestJson built from
     * product, base plan and offer.
     */
    public final void startUpgradeFlow(final Activity activity, final String obfuscatedId, final Purchase existingPurchase, final ProductPurchase.OfferDetail offer) {
        final Activity activityInstance = activity;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult2, List alreadyPurchases) {
                offer.getProductId();
                offer.getBasePlan();
                offer.getOffer();
                offer.getOfferToken();

                ImmutableList productList =
                        ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(offer.getProductId())
                                .setProductType("subs")
                                .build());

                // Build a query with the list of products to fetch details for
                final QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                // Query details
                billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                        int response = billingResult.getResponseCode();
                        if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                            ImmutableList productDetailsParamsList =
                                    ImmutableList.of(com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails((ProductDetails) productDetailsList.get(0))
                                            .setOfferToken(offer.getOfferToken()) // Token with offer
                                            .build());

                            // Now we start billing flow
                            com.android.billingclient.api.BillingFlowParams billingFlowParams = null;
                            String obfuscate = AppUtils.buildRequestJson(contextRef.get(), offer.getProductId(),
                                    offer.getBasePlan(), offer.getOffer());
                            // With an owned subscription, its purchase token links the new
                            // purchase to it as a replacement, using replacement mode 5 of the
                            // billing library.
                            if (existingPurchase != null) {
                                String oldProductId = (String) existingPurchase.getProducts().get(0);
                                offer.getProductId();
                                offer.getBasePlan();

                                com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                        com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldPurchaseToken(existingPurchase.getPurchaseToken())
                                                .setSubscriptionReplacementMode(5)
                                                .build();

                                billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(obfuscatedId)
                                        .setSubscriptionUpdateParams(subscriptionUpdateParams)
                                        .setObfuscatedProfileId(obfuscate)
                                        .build();
                            } else {
                                // Now we start billing flow, no purchase was found
                                billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(obfuscatedId)
                                        .setObfuscatedProfileId(obfuscate)
                                        .build();
                            }
                            BillingResult result = billingClient.launchBillingFlow(activityInstance, billingFlowParams);

                            int billResponseCode = result.getResponseCode();
                            // Same launch-failure handling as startSubscriptionFlow, except that
                            // the web fallback receives the chosen offer itself, so its base plan
                            // and trial shape the checkout URL.
                            if (billResponseCode != 0) {
                                if (!AppUtils.isGamePackage(offer.getProductId())) {
                                    if (billResponseCode == 3) {
                                        launchBillingFlow(activityInstance, obfuscatedId, offer);
                                    } else {
                                        onBillingError(billResponseCode);
                                    }
                                } else {
                                    onBillingError(billResponseCode);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies a purchase after server validation, or at once for products outside both lists. Game
     * packages are only acknowledged or consumed here; their counts are granted after consumption
     * in handlePurchase. Every other product sets the purchase-end flag, logs the paid
     * subscription when the context is AuthOnboardingActivity, refreshes cached status and stored
     * product data, notifies the purchase listener and re-queries this SKU's subscription details.
     */
    public final void handleNewPurchase(Purchase purchase) {
        String sku = (String) purchase.getProducts().get(0);

        if (AppUtils.isGamePackage(sku)) {
            // State 1 is the billing library's purchased state; pending purchases are left alone
            // until a later update brings them in state 1.
            if (purchase.getPurchaseState() == 1) {
                // An unacknowledged game package is consumed from the acknowledge callback
                // instead, so each branch reaches consumePurchase once.
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchaseIfNeeded(purchase);
                } else if (contextRef != null && contextRef.get() != null) {
                    consumePurchase(purchase, purchase.getPurchaseToken());
                }
            }
        } else {
            // With this flag set, startPurchaseCheck shows the purchase-end dialog instead of
            // starting another subscription purchase.
            AppPreferences.setPurchaseEnd(contextRef.get(), true);

            if (contextRef.get() instanceof AuthOnboardingActivity) {
                AuthOnboardingActivity activity = (AuthOnboardingActivity) contextRef.get();
                activity.logPaidSubscribe(sku);
            }

            AppPreferences.setLastPaidSku(contextRef.get(), 1);

            if (purchase.getPurchaseState() == 1) {
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchaseIfNeeded(purchase);
                }
            }

            int courseId = 0;
            // Only subscription products resolve the stored course id; for any other product the
            // cached status is refreshed for course 0.
            if (AppUtils.isSubscriptionProduct(sku)) {
                courseId = AppUtils.getOrCreateStoredValue(
                        contextRef.get()
                );
            }
            dataStore.refreshCachedStatus(courseId);

            // Products in the supported list are also verified with mode 2, and their upload
            // marker records a course id only for one-course lifetime SKUs; other products are
            // marked with course 0.
            if (AppUtils.isInSupportedList(sku)) {
                int valueFrom = 0;
                if (AppUtils.isAvailableSku(sku)) {
                    valueFrom = AppUtils.getOrCreateStoredValue(contextRef.get());
                }
                dataStore.markUploaded(valueFrom, sku, 0);
                dataStore.verifyPurchase(purchase, 2);
            } else {
                dataStore.markUploaded(0, sku, 0);
            }

            if (listenerHolder != null && listenerHolder.getListener() != null) {
                listenerHolder.getListener().onPurchase(purchase);
            }

            // Passing false refreshes and saves the subscription list without firing the
            // subscription listener.
            queryPurchaseById(sku, 0, false);
            // Resets the stored deep-link offer fields to null and zero once the purchase has been
            // applied.
            AppPreferences.setDeepLinkOffer(
                    contextRef.get(),
                    null,
                    0L,
                    null,
                    0
            );
        }
    }

    /**
     * Runs after a successful consume. For a game package it adds the counts from
     * AppUtils.getCountsForPackage to CountStats, stores them with addPurchaseHintInform and
     * notifies the purchase listener. The three all-courses lifetime SKUs reset the
     * SubscriptionManager purchase state instead; any other product does nothing here.
     */
    public final void handlePurchase(Purchase purchase) {
        String sku = (String) purchase.getProducts().get(0);

        if (sku != null) {
            if (AppUtils.isGamePackage(sku)) {
                int[] countsForPackage = AppUtils.getCountsForPackage(contextRef.get(), sku);
                int wordCount = countsForPackage[0];
                int bonusWordCount = countsForPackage[1];

                // The two array slots are passed in the same order that grantCoursePackage passes
                // its two counts.
                new CountStats().addGameCounts(contextRef.get(), countsForPackage[0], countsForPackage[1]);
                AppPreferences.addPurchaseHintInform(contextRef.get(), countsForPackage);

                if (listenerHolder != null && listenerHolder.getListener() != null) {
                    listenerHolder.getListener().onPurchase(purchase);
                }
            } else {
                if (sku.equalsIgnoreCase("com.fel.premium.lifetime") ||
                        sku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                        sku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                    SubscriptionManager sm = SubscriptionManager.getInstance(contextRef.get());
                    sm.resetPurchaseState();
                    return;
                }

            }
        }
    }

    /**
     * Acknowledges a completed purchase. It returns early for a missing client or purchase, for a
     * purchase not in state 1 and for one already marked acknowledged.
     */
    public final void acknowledgePurchaseIfNeeded(final Purchase purchase) {
        if (billingClient == null || purchase == null) return;
        if (purchase.getPurchaseState() != 1 || purchase.isAcknowledged()) return;

        // The callback runs whatever the acknowledge result code is; for a game package it then
        // consumes the purchase, and that consume grants the counts in handlePurchase.
        com.android.billingclient.api.AcknowledgePurchaseResponseListener listener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                result.getDebugMessage();

                if (AppUtils.isGamePackage((String) purchase.getProducts().get(0))) consumePurchase(purchase, purchase.getPurchaseToken());
            }
        };

        com.android.billingclient.api.AcknowledgePurchaseParams params = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Adds word and bonus counts for a game package from the prices in remote config. Each of the
     * five package SKUs reads its own two-element array; an unmatched SKU keeps the defaults 100
     * and 50. Example: com.fel.all.gamepackage2 with gamePackage2Prices holding 200 and 80 adds
     * 200 and 80.
     */
    public final void grantCoursePackage(Purchase purchase) {
        RemoteConfigReader configReader = new RemoteConfigReader();
        GamePackagesConfig gamePackagesConfig = configReader.getGamePackagePrices(contextRef.get());
        CountStats countStats = new CountStats();

        int wordCount = 100;
        int bonusWordCount = 50;

        String sku = (String) purchase.getProducts().get(0);

        switch (sku) {
            case "com.fel.all.gamepackage1":
                wordCount = gamePackagesConfig.gamePackage1Prices[0];
                bonusWordCount = gamePackagesConfig.gamePackage1Prices[1];
                break;
            case "com.fel.all.gamepackage2":
                wordCount = gamePackagesConfig.gamePackage2Prices[0];
                bonusWordCount = gamePackagesConfig.gamePackage2Prices[1];
                break;
            case "com.fel.all.gamepackage3":
                wordCount = gamePackagesConfig.gamePackage3Prices[0];
                bonusWordCount = gamePackagesConfig.gamePackage3Prices[1];
                break;
            case "com.fel.all.gamepackage4":
                wordCount = gamePackagesConfig.gamePackage4Prices[0];
                bonusWordCount = gamePackagesConfig.gamePackage4Prices[1];
                break;
            case "com.fel.all.gamepackage":
                wordCount = gamePackagesConfig.gamePackagePrices[0];
                bonusWordCount = gamePackagesConfig.gamePackagePrices[1];
                break;
        }

        countStats.addGameCounts(contextRef.get(), wordCount, bonusWordCount);
    }

    /**
     * Acts only on game packages in state 1: an unacknowledged one is acknowledged and consumed
     * from that callback, an acknowledged one is consumed directly. Anything else returns without
     * effect.
     */
    public final void processLifetimePurchase(Purchase purchase) {
        if (!AppUtils.isGamePackage((String) purchase.getProducts().get(0))) return;
        if (purchase.getPurchaseState() != 1) return;

        if (!purchase.isAcknowledged()) {
            acknowledgePurchaseIfNeeded(purchase);
        } else {
            consumePurchase(purchase, purchase.getPurchaseToken());
        }
    }

    /**
     * Saves the product holders that carry a purchase, verifies purchases and fires the one-shot
     * product callback. A holder is saved only when its base product or one of its attached
     * discount variants has a purchase token, so holders with store details but no purchase are
     * not written here. With mode 0 the verification step is skipped.
     */
    public final void persistLifetimePurchases(List purchases, int mode) {
        dataStore = SubscriptionManager.getInstance(contextRef.get());
        try {
            // Save the one-course lifetime products only when one of them holds a purchase
            if (oneLifetimeProducts != null && (oneLifetimeProducts.getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff10() != null
                    && oneLifetimeProducts.getOff10().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff20() != null
                    && oneLifetimeProducts.getOff20().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff30() != null
                    && oneLifetimeProducts.getOff30().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff40() != null
                    && oneLifetimeProducts.getOff40().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff50() != null
                    && oneLifetimeProducts.getOff50().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff60() != null
                    && oneLifetimeProducts.getOff60().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || oneLifetimeProducts.getOff70() != null
                    && oneLifetimeProducts.getOff70().getProduct().getOneTimeOffer().getPurchaseToken() != null)) {
                dataStore.saveAllProducts(oneLifetimeProducts);
            }
            // The all-courses holder checks only its 30off and 50off variants, the only ones
            // queryInAppProductsWithLimit attaches to it.
            if (lifetimeProducts != null && (lifetimeProducts.getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || lifetimeProducts.getOff30() != null
                    && lifetimeProducts.getOff30().getProduct().getOneTimeOffer().getPurchaseToken() != null
                    || lifetimeProducts.getOff50() != null
                    && lifetimeProducts.getOff50().getProduct().getOneTimeOffer().getPurchaseToken() != null)) {
                dataStore.saveAllProducts(lifetimeProducts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // mode reaches SubscriptionManager.verifyPurchase unchanged; callers forward the
        // extraTrial value they received.
        if (mode != 0 && !purchases.isEmpty()) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                dataStore.verifyPurchase(purchase, mode);
            }
        }
        // The callback fires only for a valid holder and is cleared afterwards, so the same load
        // does not report a second time from restoreInAppPurchases.
        if (lifetimeProducts != null && lifetimeProducts.isValid()) {
            if (callbackHolder != null && callbackHolder.getProductCallback() != null) {
                callbackHolder.getProductCallback().onLoaded(lifetimeProducts);
                callbackHolder.setProductCallback(null);
            }
        }
    }

    /**
     * Posts the SKU, package name and purchase token as a JSON body to the validation endpoint;
     * Volley method 1 is POST. A new request queue is created for every call. The outcome reaches
     * only the given listeners, and a JSONException while building the body drops the request
     * without calling either of them.
     */
    public void validateWithServer(Context context, String skuId, String purchaseToken,
                                   com.android.volley.Response.Listener successListener, com.android.volley.Response.ErrorListener errorListener) {

        try {
            final JSONObject root = new JSONObject();

            root.put("product_id", skuId);
            root.put("package_name", context.getPackageName());
            root.put("purchase_token", purchaseToken);

            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(1, "https://purchase-validation.example/product",
                    successListener, errorListener) {

                @Override
                public byte[] getBody() {
                    // Returning null here sends no body; the Content-Type header below marks the
                    // body as JSON.
                    try {
                        return root.toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                public Map getHeaders() {
                    Map map = new HashMap<>();
                    map.put("Content-Type", "application/json");
                    return map;
                }
            };
            com.android.volley.toolbox.Volley.newRequestQueue(context).add(request);
        } catch (JSONException e) {
        }
    }

    public final void recordLifetimePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == 1) {

            for (String productId : (List<String>) purchase.getProducts()) {
                purchase.getOriginalJson();

                // The holders are created empty when product details were never loaded, so the
                // base entries can still record a purchase.
                if (oneLifetimeProducts == null) oneLifetimeProducts = new LifetimeProduct();
                if (lifetimeProducts == null) lifetimeProducts = new LifetimeProduct();

                String timestamp = null;
                if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                    timestamp = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                if (productId.equalsIgnoreCase("com.fel.premium.lifetime")) {
                    lifetimeProducts.setCourseId(0);
                    lifetimeProducts.setProductId(productId);
                    lifetimeProducts.getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    lifetimeProducts.setPremium(true);
                }

                if (productId.equalsIgnoreCase("com.fel.premium.lifetime.30off") && lifetimeProducts.getOff30() != null) {
                    lifetimeProducts.getOff30().setCourseId(0);
                    lifetimeProducts.getOff30().setProductId(productId);
                    lifetimeProducts.getOff30().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    lifetimeProducts.getOff30().setPremium(true);
                }

                if (productId.equalsIgnoreCase("com.fel.premium.lifetime.50off") && lifetimeProducts.getOff50() != null) {
                    lifetimeProducts.getOff50().setCourseId(0);
                    lifetimeProducts.getOff50().setProductId(productId);
                    lifetimeProducts.getOff50().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    lifetimeProducts.getOff50().setPremium(true);
                }

                // For the one-course base product a course id of -1 from the payload is stored as
                // 0, and the product counts as premium only when its course equals the currently
                // resolved course. Example: payload course 4 with active course 4 gives premium;
                // with active course 2 it does not.
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());

                    oneLifetimeProducts.setProductId(productId);
                    oneLifetimeProducts.setCourseId(courseId == -1 ? 0 : courseId);
                    oneLifetimeProducts.getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    int activeCourse = AppUtils.getResolvedValue(contextRef.get(), true);
                    oneLifetimeProducts.setPremium(courseId == activeCourse);
                }
                // Discount variants keep the parsed course id unchanged, including -1, and are
                // always marked premium.
                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.10off") && oneLifetimeProducts.getOff10() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    oneLifetimeProducts.getOff10().setCourseId(courseId);
                    oneLifetimeProducts.getOff10().setProductId(productId);
                    oneLifetimeProducts.getOff10().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff10().setPremium(true);
                }

                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.20off") && oneLifetimeProducts.getOff20() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());

                    oneLifetimeProducts.getOff20().setCourseId(courseId);
                    oneLifetimeProducts.getOff20().setProductId(productId);
                    oneLifetimeProducts.getOff20().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff20().setPremium(true);

                }

                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.30off") && oneLifetimeProducts.getOff30() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    oneLifetimeProducts.getOff30().setCourseId(courseId);
                    oneLifetimeProducts.getOff30().setProductId(productId);
                    oneLifetimeProducts.getOff30().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff30().setPremium(true);

                }

                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.40off") && oneLifetimeProducts.getOff40() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    oneLifetimeProducts.getOff40().setCourseId(courseId);
                    oneLifetimeProducts.getOff40().setProductId(productId);
                    oneLifetimeProducts.getOff40().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff40().setPremium(true);
                }

                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.50off") && oneLifetimeProducts.getOff50() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    oneLifetimeProducts.getOff50().setCourseId(courseId);
                    oneLifetimeProducts.getOff50().setProductId(productId);
                    oneLifetimeProducts.getOff50().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff50().setPremium(true);

                }

                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.60off") && oneLifetimeProducts.getOff60() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    oneLifetimeProducts.getOff60().setCourseId(courseId);
                    oneLifetimeProducts.getOff60().setProductId(productId);
                    oneLifetimeProducts.getOff60().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff60().setPremium(true);

                }

                if (productId.equalsIgnoreCase("com.fel.one.premium.lifetime.70off") && oneLifetimeProducts.getOff70() != null) {
                    int courseId = 0;

                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null)
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    oneLifetimeProducts.getOff70().setCourseId(courseId);
                    oneLifetimeProducts.getOff70().setProductId(productId);
                    oneLifetimeProducts.getOff70().getProduct().addPurchasedDetail(buildPurchaseJsonDefault(timestamp, purchase.getPurchaseToken()));
                    oneLifetimeProducts.getOff70().setPremium(true);
                }
            }
        }
    }

    /**
     * Default detail for lifetime purchases: auto-resume 0, end date 0 and state 1.
     */
    public final JSONObject buildPurchaseJsonDefault(String raw, String token) {
        return buildPurchaseJson(raw, token, 0, 0, 1);

    }

    /**
     * Adds purchaseToken, autoResume, endDate and state to the JSON parsed from raw. A state of 0
     * is written as 1, so a stored state is never 0. Returns null when raw is not valid JSON, and
     * callers pass that null straight to addPurchasedDetail.
     */
    public final JSONObject buildPurchaseJson(String raw, String token, long autoResume,
                                              long expires, int state) {
        try {
            JSONObject json = (raw != null) ? new JSONObject(raw) : new JSONObject();

            json.put("purchaseToken", token);
            json.put("autoResume", autoResume);
            json.put("endDate", expires);

            json.put("state", (state == 0) ? 1 : state);

            return json;

        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Consumes a purchase, which in the billing library lets the same product be bought again, and
     * on result 0 runs handlePurchase to grant it. When the client is disconnected it connects
     * first and consumes from the setup callback; a failed setup or a disconnect ends without
     * consuming and without any callback.
     */
    public void consumePurchase(final Purchase purchase, final String purchaseToken) {
        String productId = (String) purchase.getProducts().get(0);

        billingClient.isReady();

        // Returns without consuming when the first product id or the token is null.
        if (productId == null || purchaseToken == null) {
            return;
        }

        // Build consume parameters
        final com.android.billingclient.api.ConsumeParams params = com.android.billingclient.api.ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        if (billingClient.isReady()) {
            billingClient.consumeAsync(params, new com.android.billingclient.api.ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    int code = billingResult.getResponseCode();
                    if (code == 0) {
                        handlePurchase(purchase);
                    }
                }
            });
            return;
        } else {
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        billingClient.consumeAsync(params, new com.android.billingclient.api.ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult consumeResult, String s) {
                                if (consumeResult.getResponseCode() == 0) {
                                    handlePurchase(purchase);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * GET request, Volley method 0, to the country lookup address built by ServerUrl.of; the
     * response body goes to the caller's listener as a string. Any network error is reported as
     * code 3 through onBillingError, which also clears the progress flag. The retry policy allows
     * one retry with a backoff multiplier of 1.0.
     */
    public final void fetchCountry(Context context, com.android.volley.Response.Listener listener) {
        Request request = new com.android.volley.toolbox.StringRequest(0,
                ServerUrl.of("https://country-lookup.example/"),
                listener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        onBillingError(3);
                    }
                });

        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                0,
                1,
                1.0F));
        com.android.volley.toolbox.Volley.newRequestQueue(context).add(request);
    }

    /**
     * Always returns b and ignores a; verifySubscriptions uses it so the end date written is the
     * stored one rather than the purchase time.
     */
    public final long selectSecond(long a, long b) {

        return b;
    }

    /**
     * Re-applies owned one-time purchases, then syncs purchase history. For each owned purchase, a
     * token still saved in preferences means an earlier server validation did not finish, and it
     * is validated again before being applied. Purchases without a saved token are applied at
     * once. After the loop the product callback fires with lifetimeProducts unless it already
     * fired. The history query records purchased ids and then starts the legacy sync in
     * showSyncDialog.
     */
    public final void restoreInAppPurchases(final int mode) {
        com.android.billingclient.api.BillingClient client = billingClient;
        if (client != null) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, final List purchases) {
                    if (!purchases.isEmpty()) {
                        for (int index = 0; index < purchases.size(); index++) {
                            final Purchase purchase = (Purchase) purchases.get(index);
                            final String productId = (String) purchase.getProducts().get(0);
                            String savedToken = AppPreferences.getPurchase(contextRef.get(),
                                    (String) purchase.getProducts().get(0));
                            // When AppUtils.getNetworkType returns 0 nothing is done for this
                            // purchase in this run; its token stays saved for a later restore.
                            if (savedToken != null && !savedToken.isEmpty()) {
                                // A purchase still waiting for server validation
                                if (AppUtils.getNetworkType(contextRef.get()) != 0) {
                                    AppPreferences.clearPurchasesLastTryTime(contextRef.get());
                                    validateWithServer(contextRef.get(), productId, savedToken, new com.android.volley.Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            b((String) response);
                                        }

                                        public void b(String response) {
                                            if (contextRef.get() != null) {
                                                // The saved token is cleared before the purchase is
                                                // applied, so the next restore treats this purchase
                                                // as validated.
                                                AppPreferences.clearPurchases(contextRef.get(), productId);
                                                // A game package goes through acknowledge or consume
                                                // and then also gets the counts from
                                                // grantCoursePackage.
                                                if (AppUtils.isGamePackage(productId)) {
                                                    processLifetimePurchase(purchase);
                                                    grantCoursePackage(purchase);
                                                }
                                                if (AppUtils.isInSupportedList(productId)) {
                                                    if (!purchase.isAcknowledged()) {
                                                        acknowledgePurchaseIfNeeded(purchase);
                                                    }
                                                    recordLifetimePurchase(purchase);
                                                    // The whole purchase list is passed each time, so
                                                    // with two supported purchases and a non-zero mode,
                                                    // persistLifetimePurchases runs twice and each
                                                    // purchase is verified twice.
                                                    persistLifetimePurchases(purchases, mode);
                                                }
                                            }
                                        }
                                    }, null);
                                }
                            } else {
                                if (AppUtils.isGamePackage(productId)) {
                                    processLifetimePurchase(purchase);
                                }
                                if (AppUtils.isInSupportedList(productId)) {
                                    if (!purchase.isAcknowledged()) {
                                        acknowledgePurchaseIfNeeded(purchase);
                                    }
                                    recordLifetimePurchase(purchase);
                                    persistLifetimePurchases(purchases, mode);
                                }
                            }
                        }
                    }
                    // When the server path is taken this runs before any validation response, so
                    // the callback can fire with holders that do not yet include those purchases.
                    if (callbackHolder != null && callbackHolder.getProductCallback() != null) {
                        callbackHolder.getProductCallback().onLoaded(lifetimeProducts);
                        callbackHolder.setProductCallback(null);
                    }
                }
            });
            // History is requested alongside the owned-purchase query, and the two callbacks are
            // not ordered relative to each other.
            billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType("inapp").build(), new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List list) {
                    if (list != null && !list.isEmpty()) {
                        processPurchaseHistory(list);
                    }
                    // The legacy sync starts even when the history is empty or the query failed.
                    showSyncDialog(mode);
                }
            });
        }
    }

    /**
     * Lazily creates the holder so the setters and load methods can use it without a null check.
     */
    public final CallbackHolder ensureCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }

    /**
     * Same lazy creation for the purchase listener holder.
     */
    public final PurchaseListenerHolder ensureListenerHolder() {
        if (listenerHolder == null) {
            listenerHolder = new PurchaseListenerHolder();
        }
        return listenerHolder;
    }

    /**
     * Syncs owned purchases through the legacy BillingProcessor when AppUtils.isFlagEnabled allows
     * it. The billingString resource is passed as the processor's license key, the same value
     * verifyPurchaseSignature uses as a public key. Each call builds a new processor into
     * progressDialog; once it reports initialised, RefreshTask loads owned purchases on the thread
     * pool. History restore and processor errors are ignored.
     */
    public void showSyncDialog(final int mode) {
        if (!AppUtils.isFlagEnabled(contextRef.get())) {
            return;
        }

        String key = contextRef.get().getResources().getString(Strings.billingString);

        this.progressDialog =
                new BillingProcessor(
                        contextRef.get(), key,
                        new BillingProcessor.IBillingHandler() {
                            @Override
                            public void onBillingInitialized() {
                                RefreshTask refreshTask =
                                        new RefreshTask(
                                                progressDialog, contextRef.get(),
                                                mode
                                        );
                                refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onPurchaseHistoryRestored() {
                            }

                            @Override
                            public void onBillingError(int error, Throwable th) {
                                th.toString();
                            }
                        }
                );

        this.progressDialog.initialize();
    }

    // Called by the billing client whenever purchases are updated
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, List purchases) {
        // Cleared first because any result, success or failure, ends the flow that set the flag.
        purchaseInProgress = false;
        int responseCode = billingResult.getResponseCode();

        if (billingResult.getResponseCode() == 0) {
            if (purchases != null && !purchases.isEmpty() && contextRef != null && contextRef.get() != null) {
                dataStore = SubscriptionManager.getInstance(contextRef.get());
                for (final Purchase purchase : (List<Purchase>) purchases) {
                    // A purchase whose signature fails verification is skipped without any
                    // callback.
                    if (verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        // Products in neither the game list nor the supported list are applied at
                        // once, without server validation.
                        if (!AppUtils.isGamePackage((String) purchase.getProducts().get(0)) && !AppUtils.isInSupportedList((String) purchase.getProducts().get(0))) {
                            handleNewPurchase(purchase);
                            continue;
                        }
                        final String productId = (String) purchase.getProducts().get(0);
                        // The token is saved before the request so that, if validation fails or
                        // never answers, restoreInAppPurchases finds it and validates again later.
                        AppPreferences.setPurchase(contextRef.get(), (String) purchase.getProducts().get(0), purchase.getPurchaseToken());
                        validateWithServer(contextRef.get(), (String) purchase.getProducts().get(0), purchase.getPurchaseToken(), new com.android.volley.Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                b((String) response);

                            }

                            public void b(String response) {
                                if (contextRef.get() == null) return;
                                String sku = (String) purchase.getProducts().get(0);

                                AppPreferences.clearPurchases(contextRef.get(), (String) purchase.getProducts().get(0));
                                // Server success clears the saved token and then applies the
                                // purchase.
                                handleNewPurchase(purchase);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                if (contextRef.get() == null) {
                                    return;
                                }
                                // On failure the token stays saved for a later retry and only the
                                // last-try time is cleared; the listener receives the original OK
                                // result of this update, not an error code.
                                AppPreferences.clearPurchasesLastTryTime(contextRef.get());
                                if (listenerHolder != null && listenerHolder.getListener() != null) {
                                    listenerHolder.getListener().onPurchaseFailed(billingResult);
                                }

                            }
                        });
                    }
                }
            }
        } else {
            // A failed update is reported through onBillingError unless any purchase in the list
            // is a game package; the purchase listener is told in both cases.
            boolean isGamePackage = false;
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    if (AppUtils.isGamePackage((String) purchase.getProducts().get(0))) {
                        isGamePackage = true;
                    }
                }
            }
            if (!isGamePackage) {
                onBillingError(billingResult.getResponseCode());
            }
            if (listenerHolder != null && listenerHolder.getListener() != null) {
                listenerHolder.getListener().onPurchaseFailed(billingResult);
            }
        }
    }

    /**
     * Checks the store signature of the raw purchase JSON against the key in the billingString
     * resource; an IOException from SignatureVerifier counts as a failed check.
     */
    public final boolean verifyPurchaseSignature(String purchaseData, String signature) {
        try {
            String publicKey = contextRef.get().getResources().getString(Strings.billingString);
            return SignatureVerifier.verify(publicKey, purchaseData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a unless it is 0, in which case b; e.g. (0, 1) gives 1 and (2, 1) gives 2. Used so
     * the stored state wins over the purchase state.
     */
    public final int pickNonZero(int a, int b) {
        return (a != 0) ? a : b;
    }

    public final void verifySubscriptions(final ArrayList<Slot> slots, final int extraTrial, final boolean isProductCallback) {
        com.android.billingclient.api.BillingClient client = this.billingClient;

        if (client != null) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                    if (!purchases.isEmpty()) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            if (purchase == null) continue;
                            purchase.getOriginalJson();
                            for (Slot slot : slots) {
                                if (slot == null || purchase.getProducts().isEmpty()) continue;

                                for (String productId : (List<String>) purchase.getProducts()) {
                                    if (productId.equalsIgnoreCase(slot.getKey())) {
                                        slot.getKey();
                                        purchase.getOriginalJson();
                                        String receipt = null;
                                        if (purchase.getAccountIdentifiers() != null)
                                            receipt = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                        if (receipt != null) {
                                            ProductPurchase existingSub = slot.getState();
                                            existingSub.getPurchaseInfo().getAutoResume();

                                            selectSecond(
                                                    purchase.getPurchaseTime(),
                                                    existingSub.getPurchaseInfo().getEndDate()
                                            );

                                            pickNonZero(
                                                    existingSub.getPurchaseInfo().getState(),
                                                    purchase.getPurchaseState()
                                            );

                                            purchase.getPurchaseState();
                                            purchase.getPurchaseTime();
                                            existingSub.getPurchaseInfo().getStartTime();
                                            purchase.isAutoRenewing();

                                            // A slot whose stored info is not auto-renewing is
                                            // hidden; the live purchase's own auto-renew flag is
                                            // not consulted for this.
                                            if (!existingSub.getPurchaseInfo().isAutoRenewing()) {
                                                slot.setVisible(false);
                                            }

                                            slot.getState().addPurchasedDetail(
                                                    buildPurchaseJson(
                                                            receipt,
                                                            purchase.getPurchaseToken(),
                                                            existingSub.getPurchaseInfo().getAutoResume(),
                                                            selectSecond(
                                                                    purchase.getPurchaseTime(),
                                                                    existingSub.getPurchaseInfo().getEndDate()
                                                            ),
                                                            pickNonZero(
                                                                    existingSub.getPurchaseInfo().getState(),
                                                                    purchase.getPurchaseState()
                                                            )
                                                    )
                                            );
                                        }
                                    }
                                }
                            }

                            // Owned subscriptions in state 1 that are not yet acknowledged are
                            // acknowledged here.
                            if (!purchase.isAcknowledged()) {
                                if (purchase.getPurchaseState() == 1) {
                                    acknowledgePurchaseIfNeeded(purchase);
                                }
                            }
                        }

                        if (extraTrial != 0) {
                            for (Purchase purchase : (List<Purchase>) purchases) {
                                dataStore.verifyPurchase(purchase, extraTrial);
                            }
                        }
                    }
                    // Slots are saved whether or not any purchase was found, so stored details
                    // follow the latest store answer for every user.
                    try {
                        slots.size();
                        dataStore.saveProductDetails(slots);
                    } catch (JSONException m) {
                        m.printStackTrace();
                    }

                    // An empty owned list clears the stored subscriptions before the cached
                    // product details are refreshed.
                    if (purchases.isEmpty()) dataStore.clearSubscriptions();
                    dataStore.refreshProductDetails();

                    // The subscription listener fires only for callers that asked for it and is
                    // cleared afterwards.
                    if (isProductCallback && callbackHolder != null && callbackHolder.getSubscriptionListener() != null) {
                        callbackHolder.getSubscriptionListener().onLoaded(slots);
                        callbackHolder.setSubscriptionListener(null);
                    }
                }
            });

            // Subscription history feeds the same processPurchaseHistory as in-app history; an
            // empty or missing history is ignored.
            billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType("subs").build(), new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List list) {
                    if (list == null || list.isEmpty()) return;
                    for (PurchaseHistoryRecord record : (List<PurchaseHistoryRecord>) list) {
                        if (record == null) continue;
                        record.getOriginalJson();
                    }
                    processPurchaseHistory(list);
                }
            });
        }
    }

    /**
     * Replaces the weak reference only when the new context differs or the old one was collected.
     */
    public void updateContext(Context context) {
        if (contextRef != null && contextRef.get() != null && contextRef.get() == context) {
            return;
        }
        contextRef = new WeakReference<>(context);
    }

    /**
     * Reloads all products in sequence: it sets a one-shot product callback and queries in-app
     * products; only when that callback reports loaded does it set a subscription callback and
     * query subscriptions with the same id list and promoFlag. An in-app error ends the chain,
     * since onError only clears the callback.
     */
    public void refreshAfterStart(final int promoFlag) {
        if (contextRef.get() != null) {
            setProductCallback(new ProductCallback() {
                @Override
                public void onError(String error) {
                    setProductCallback(null);
                }

                @Override
                public void onLoaded(LifetimeProduct items) {
                    setProductCallback(null);
                    setSubscriptionCallback(new SubscriptionListener() {
                        @Override
                        public void onError(String error) {
                            setSubscriptionCallback(null);
                        }

                        @Override
                        public void onLoaded(ArrayList<Slot> slots) {
                            setSubscriptionCallback(null);
                            if (callbackHolder != null) {
                                callbackHolder.getEmptyCallback();
                            }
                        }
                    });

                    querySubscriptionsAsync(AppUtils.getAllProductIds(), promoFlag);
                }
            });

            queryInAppProductsAsync(AppUtils.getAllProductIds(), promoFlag);
        }
    }

    /**
     * Loads one-time product details and hands them to the in-app listener once. It needs a
     * connected client and returns silently otherwise; queryInApp connects first. Results follow
     * the order of productIds, and ids without details are left out: ids a, b, c with details for
     * c and a give a, c.
     */
    public final void queryInAppDetails(final List productIds) {
        if (billingClient == null) return;
        if (!billingClient.isReady()) return;

        List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
        for (String productId : (List<String>) productIds) {
            queryProducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType("inapp")
                    .build());
        }

        QueryProductDetailsParams queryDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProducts)
                .build();

        billingClient.queryProductDetailsAsync(queryDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                    try {
                        ArrayList<ProductPurchase> productList = new ArrayList<>();
                        int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
                        for (String productId : (List<String>) productIds) {
                            for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                                if (productDetails.getProductId().equalsIgnoreCase(productId)) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    productList.add(details);
                                }
                            }
                        }
                        if (callbackHolder != null && callbackHolder.getInAppListener() != null) {
                            callbackHolder.getInAppListener().onLoaded(productList);
                            callbackHolder.setInAppListener(null);
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                        e.printStackTrace();
                    }
                } else {
                    // An error code or an empty answer is reported only to the in-app listener.
                    notifyListeners(ProductType.IN_APP, "Error Code " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Connects first when needed; a setup failure or a disconnect is reported through the in-app
     * listener.
     */
    public void queryInApp(final List inAppProducts) {
        if (billingClient.isReady()) {
            queryInAppDetails(inAppProducts);
        } else {
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        queryInAppDetails(inAppProducts);
                    } else {
                        notifyListeners(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    notifyListeners(ProductType.IN_APP, "Billing Service Disconnected");
                }
            });
        }
    }

    /**
     * Asks the billing client to show store in-app messages of category 2 over the given activity.
     */
    public void showInAppMessage(Activity activity) {
        if (billingClient != null) {
            com.android.billingclient.api.InAppMessageParams launchParams = com.android.billingclient.api.InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(2).build();
            billingClient.showInAppMessages(activity, launchParams, new com.android.billingclient.api.InAppMessageResponseListener() {
                @Override
                public void onInAppMessageResponse(com.android.billingclient.api.InAppMessageResult messageResult) {
                    messageResult.getResponseCode();
                    messageResult.getResponseCode();
                }
            });
        }
    }

    /**
     * Loads lifetime product details and rebuilds both holders. Each discount SKU becomes its own
     * LifetimeProduct and is attached to its base holder only when that field is non-null, set
     * either by this answer or by an earlier load. One-course SKUs are used only when
     * AppUtils.isAvailableSku accepts them. After saving it may reset the cached status, then
     * continues with restoreInAppPurchases.
     */
    public final void queryInAppProductsWithLimit(final List productIds, final int extraTrial) {
        if (billingClient == null) return;
        if (!billingClient.isReady()) return;

        List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
        for (String productId : (List<String>) productIds) {
            queryProducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType("inapp")
                    .build());
        }

        QueryProductDetailsParams queryDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProducts)
                .build();

        billingClient.queryProductDetailsAsync(queryDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {

                    int courseId = AppUtils.getResolvedValue(contextRef.get(), true);
                    LifetimeProduct lifetime30Off = null;
                    LifetimeProduct lifetime50Off = null;
                    LifetimeProduct one70Off = null;
                    LifetimeProduct one10Off = null;
                    LifetimeProduct one20Off = null;
                    LifetimeProduct one30Off = null;
                    LifetimeProduct one40Off = null;
                    LifetimeProduct one50Off = null;
                    LifetimeProduct one60Off = null;
                    for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                        try {
                            if (productDetails.getProductId().equalsIgnoreCase("com.fel.premium.lifetime")) {
                                ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                lifetimeProducts = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                            }
                            if (productDetails.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.30off")) {
                                ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                lifetime30Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                            }
                            if (productDetails.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                lifetime50Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                            }

                            // The one-course base holder gets the resolved course id; its variants
                            // and all all-courses entries use 0.
                            if (AppUtils.isAvailableSku(productDetails.getProductId())) {
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    oneLifetimeProducts = new LifetimeProduct(courseId, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.10off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one10Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.20off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one20Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.30off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one30Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.40off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one40Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.50off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one50Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.60off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one60Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                                if (productDetails.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.70off")) {
                                    ProductPurchase details = new ProductPurchase(courseId, productDetails);
                                    one70Off = new LifetimeProduct(0, productDetails.getProductId(), details, false, false);
                                }
                            }
                            productDetails.toString();
                            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                productDetails.getProductId();
                                productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            e.getMessage();
                        }
                    }
                    try {
                        if (lifetimeProducts != null) {
                            // Discount variants are attached before saving, so the saved holder
                            // and the later purchase recording both see them.
                            if (lifetime30Off != null) lifetimeProducts.setOff30(lifetime30Off);
                            if (lifetime50Off != null) lifetimeProducts.setOff50(lifetime50Off);
                            dataStore.saveAllProducts(lifetimeProducts);
                        }
                        if (oneLifetimeProducts != null) {
                            if (one10Off != null) oneLifetimeProducts.setOff10(one10Off);
                            if (one20Off != null) oneLifetimeProducts.setOff20(one20Off);
                            if (one30Off != null) oneLifetimeProducts.setOff30(one30Off);
                            if (one40Off != null) oneLifetimeProducts.setOff40(one40Off);
                            if (one50Off != null) oneLifetimeProducts.setOff50(one50Off);
                            if (one60Off != null) oneLifetimeProducts.setOff60(one60Off);
                            if (one70Off != null) oneLifetimeProducts.setOff70(one70Off);
                            dataStore.saveAllProducts(oneLifetimeProducts);
                        }

                    } catch (JSONException e) {
                        e.getMessage();
                        e.printStackTrace();
                    }

                    // When the flag and the sync requirement both hold and the cached status for
                    // the stored course has a non-zero duration, the static cache is dropped and
                    // rebuilt for that course.
                    if (AppUtils.isFlagEnabled(contextRef.get())
                            && AppUtils.isSyncRequired(contextRef.get())
                            && dataStore.getCachedStatus(
                                    AppUtils.getOrCreateStoredValue(contextRef.get())
                            ).getDuration() != 0) {
                        SubscriptionManager.cachedStatus = null;
                        dataStore.refreshCachedStatus(AppUtils.getOrCreateStoredValue(contextRef.get()));
                    }

                    // Owned purchases are restored only after details load, because
                    // recordLifetimePurchase fills only the discount entries attached above.
                    restoreInAppPurchases(extraTrial);
                } else {
                    notifyListeners(ProductType.IN_APP, "Error Code " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Entry point of the lifetime load; connects the client first when needed and reports
     * connection problems through the in-app listener.
     */
    public void queryInAppProductsAsync(final List productIds, final int extraTrial) {
        if (billingClient.isReady()) {
            queryInAppProductsWithLimit(productIds, extraTrial);
        } else {
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (billingResult.getResponseCode() == 0) {
                        queryInAppProductsWithLimit(productIds, extraTrial);
                    } else {
                        notifyListeners(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    notifyListeners(ProductType.IN_APP, "Billing Service Disconnected");
                }
            });
        }
    }

    /**
     * Single-id form of querySubscriptionDetails; handleNewPurchase passes false so the
     * subscription listener does not fire.
     */
    public final void queryPurchaseById(String id, int extraTrial, boolean manual) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        querySubscriptionDetails(ids, extraTrial, manual);
    }

    /**
     * List form that always fires the subscription listener when the load completes.
     */
    public final void queryPurchases(List subsIds, int extraTrial) {
        querySubscriptionDetails(subsIds, extraTrial, true);
    }

    /**
     * Builds a fresh Slot for each returned subscription, carrying over the stored info and
     * visibility of the slot saved under the same product id, and hands the list to
     * verifySubscriptions. Any exception while building one slot, including a failed lookup, drops
     * only that product. Like the in-app query it needs a connected client and returns silently
     * otherwise.
     */
    public final void querySubscriptionDetails(final List productIds, final int extraTrial, final boolean isProductCallback) {
        if (billingClient == null) return;
        if (!billingClient.isReady()) return;

        List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
        for (String productId : (List<String>) productIds) {
            queryProducts.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType("subs")
                            .build()
            );
        }

        QueryProductDetailsParams queryDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProducts)
                .build();

        billingClient.queryProductDetailsAsync(queryDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                int responseCode = billingResult.getResponseCode();

                if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                    ArrayList<Slot> subscriptionDetailsList = new ArrayList<>();
                    int courseId = AppUtils.getResolvedValue(contextRef.get(), true);

                    for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                        productDetails.toString();

                        try {
                            SubscriptionManager dataStore = SubscriptionManager.getInstance(contextRef.get());
                            Slot s = dataStore.getProductById(productDetails.getProductId());

                            ProductPurchase subscriptionDetails = new ProductPurchase(courseId, productDetails);
                            subscriptionDetails.setStoredInfo(s.getState().getStoredInfo());

                            subscriptionDetailsList.add(new Slot(productDetails.getProductId(), subscriptionDetails,
                                    1, s.isVisible()));

                            subscriptionDetails.getProductId();
                            subscriptionDetails.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            e.toString();
                        } catch (Exception e) {
                            e.toString();
                        }

                    }
                    verifySubscriptions(subscriptionDetailsList, extraTrial, isProductCallback);
                } else {
                    // An error code or an empty answer is reported only to the subscription
                    // listener.
                    notifyListeners(ProductType.SUBSCRIPTIONS, "Error Code " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Queries one subscription through querySubscriptionsAsync with extraTrial 0, so the
     * subscription listener fires.
     */
    public void querySubscriptionById(String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        querySubscriptionsAsync(ids, 0);
    }

    /**
     * Connection wrapper for subscriptions; a setup failure or a disconnect is reported through
     * the subscription listener.
     */
    public void querySubscriptionsAsync(final List productIds, final int extraTrial) {
        if (billingClient.isReady()) {
            queryPurchases(productIds, extraTrial);
        } else {
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    if (billingResult.getResponseCode() == 0) {
                        queryPurchases(productIds, extraTrial);
                    } else {
                        notifyListeners(ProductType.SUBSCRIPTIONS, "Billing Service Not Work Correct! Error Code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    notifyListeners(ProductType.SUBSCRIPTIONS, "Billing Service Disconnected");
                }
            });
        }
    }

    /**
     * Adds every product id from the history records to the stored set of user purchases, then
     * adjusts stored offer values. The hot-offer value is zeroed unless
     * AppPreferences.isNotInPurchases returns true for the subscription's 30off entry, and the
     * trial value is zeroed under the same rule for freetrial.
     */
    public final void processPurchaseHistory(List records) {
        dataStore = SubscriptionManager.getInstance(contextRef.get());
        if (!records.isEmpty()) {
            for (PurchaseHistoryRecord record : (List<PurchaseHistoryRecord>) records) {
                record.getOriginalJson();
                for (String packageId : (List<String>) record.getProducts()) {
                    AppPreferences.addAllUserPurchase(contextRef.get(), packageId);
                    record.getOriginalJson();
                }
            }
            boolean containsElement = AppPreferences.isNotInPurchases(contextRef.get(),
                    "com.fel.all.subscription", "30off");
            if (!containsElement) {
                AppPreferences.setHotOffer(contextRef.get(), 0L);
            }

            containsElement = AppPreferences.isNotInPurchases(contextRef.get(),
                    "com.fel.all.subscription", "freetrial");
            if (!containsElement) {
                AppPreferences.setOneSignalValue(contextRef.get(), "trial", 0);
            }

            boolean freeTrial =
                    AppPreferences.isNotInPurchases(contextRef.get(), "com.fel.all.subscription", "freetrial");
            boolean noFreeTrial = !freeTrial;
            if (freeTrial) {
                noFreeTrial =
                        !AppPreferences.isNotInPurchases(contextRef.get(), "com.fel.all.subscription", "freetrial3");
            }
            if (!noFreeTrial
                    && AppPreferences.isNotInPurchases(contextRef.get(), "com.fel.all.subscription", "freetrial")) {
                AppPreferences.isNotInPurchases(contextRef.get(), "com.fel.one.subscription", "freetrial");
            }
        }

        // Runs even for an empty history. After the first start-up, and only once because the sent
        // flag is set before logging, a user with stored purchases but no active course access
        // gets every stored id containing .subscription. logged as unsubscribed. Any exception in
        // this block, such as the cast when the context is of another type, is caught and ignored.
        try {
            if (!AppPreferences.isFirstApplicationStartUp(contextRef.get())) {
                if (!AppPreferences.wasPurchaseStateSent(contextRef.get())) {
                    Set<String> alreadyPurchasedId = AppPreferences.getAllUserPurchases(contextRef.get());
                    if (alreadyPurchasedId != null && !alreadyPurchasedId.isEmpty()) {
                        boolean hasActive = SubscriptionManager.getInstance(contextRef.get())
                                .hasActiveCourseAccess(AppUtils.getOrCreateStoredValue(contextRef.get()));
                        if (!hasActive) {
                            AppPreferences.setPurchaseStateSent(contextRef.get());

                            for (String id : alreadyPurchasedId) {
                                if (id.contains(".subscription.")) {
                                    AuthOnboardingActivity activity = (AuthOnboardingActivity) contextRef.get();
                                    activity.logPaidUnsubscribe(id);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Entry point for buying a subscription offer. It refuses while a purchase is in progress and
     * shows the purchase-end dialog instead when that flag is set; otherwise it sets the flag,
     * syncs the user account for a user id, connects the client if needed and continues in
     * startSubscriptionPurchase. Account errors, setup failures and disconnects clear the flag so
     * the user can try again.
     */
    public void startPurchaseCheck(final Activity activity, final ProductPurchase.OfferDetail offer) {
        if (activity == null) return;

        if (purchaseInProgress) return;

        boolean isPurchaseEnd = AppPreferences.isPurchaseEnd(activity);
        // The dialog path returns before the flag is set, so it never blocks a later purchase.
        if (isPurchaseEnd) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog dialog = new MessageDialog();
                    dialog.show(activity, activity.getResources().getString(Strings.purchaseEndTitle),
                            activity.getResources().getString(Strings.purchaseEndMessage),
                            activity.getResources().getString(Strings.purchaseEndButton));
                }
            });
            return;
        }

        purchaseInProgress = true;
        offer.getProductId();
        offer.getDiscountPercent();

        AccountSync accountSync = new AccountSync();

        accountSync.setListener(new AccountSync.LoginListener() {
            @Override
            public void onError(String error) {
                purchaseInProgress = false;
            }

            @Override
            public void onSuccess(final String userId, boolean isNew) {
                if (billingClient.isReady()) {
                    startSubscriptionPurchase(activity, userId, offer);
                    return;
                }

                // Billing not ready yet, connect first
                billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            // Connected, safe to purchase
                            startSubscriptionPurchase(activity, userId, offer);
                        } else {
                            // Failed to connect billing
                            purchaseInProgress = false;
                            if (!AppUtils.isGamePackage(offer.getProductId())) {
                                onBillingError(billingResult.getResponseCode());
                            }
                            if (listenerHolder != null && listenerHolder.getListener() != null) {
                                listenerHolder.getListener().onPurchaseFailed(billingResult);
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Connection lost
                        purchaseInProgress = false;
                    }
                });
            }
        });
        // The listener is set before syncUser runs, since the purchase continues only from its
        // callbacks.
        accountSync.syncUser(contextRef.get());
    }

    /**
     * Same guard, account sync and connection steps as startPurchaseCheck, without the
     * purchase-end dialog, continuing in startSubscriptionFlow for a product without an offer
     * token.
     */
    public void startLifetimePurchase(final Activity activity, final ProductPurchase productPurchase) {
        if (activity == null) return;
        if (purchaseInProgress) return;

        purchaseInProgress = true;
        productPurchase.getProductId();
        productPurchase.getProductType();

        AccountSync accountSync = new AccountSync();
        accountSync.setListener(new AccountSync.LoginListener() {
            @Override
            public void onError(String error) {
                purchaseInProgress = false;
            }

            @Override
            public void onSuccess(final String userId, boolean isNew) {
                if (billingClient.isReady()) {
                    startSubscriptionFlow(activity, userId, productPurchase);
                    return;
                }

                // Billing not ready yet, connect first
                billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            // Connected, safe to purchase
                            startSubscriptionFlow(activity, userId, productPurchase);
                        } else {
                            // Failed to connect billing
                            purchaseInProgress = false;
                            if (!AppUtils.isGamePackage(productPurchase.getProductId())) {
                                onBillingError(billingResult.getResponseCode());
                            }
                            if (listenerHolder != null && listenerHolder.getListener() != null) {
                                listenerHolder.getListener().onPurchaseFailed(billingResult);
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Connection lost
                        purchaseInProgress = false;
                    }
                });
            }
        });
        accountSync.syncUser(contextRef.get());
    }

    /**
     * Central error sink: it always clears the progress flag, then reports the code to a Firebase
     * callable function at most once per 24 hours. Codes -3, 0, 1, 7 and 8 are not reported; in
     * the billing library these are service timeout, OK, user cancel, item already owned and item
     * not owned.
     */
    public void onBillingError(int responseCode) {
        final int errorCode = responseCode;
        purchaseInProgress = false;
        if (errorCode == -3 ||
                errorCode == 0 ||
                errorCode == 1 ||
                errorCode == 7 ||
                errorCode == 8) return;
        // Nothing is reported when AppUtils.checkActivityState rejects the current context.
        if (!AppUtils.checkActivityState(contextRef.get())) return;
        final long currentTime = AppUtils.getCurrentTime();
        final long lastSendTime = AppPreferences.getLastErrorReport(contextRef.get());

        // Report at most once a day
        final long REPORT_INTERVAL = 86400000L;
        // Example: a last report 23 hours 59 minutes ago gives a gap below 86,400,000 ms, so
        // nothing is sent; a gap above it sends a report.
        if (currentTime - lastSendTime <= REPORT_INTERVAL) return;

        Map<String, Object> data = new HashMap<>();
        data.put("error_code", errorCode);
        FirebaseFunctions.getInstance().getHttpsCallable("P458*51/68-*8989-+-ayment_Fail")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // The report time is stored on completion whether the call succeeded or
                        // failed, so a failed report also starts the 24-hour window.
                        AppPreferences.setLastErrorReport(contextRef.get());
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                        } else {
                            if (task.getResult() != null && ((HttpsCallableResult) task.getResult()).getData() != null) {
                                Object object = ((HttpsCallableResult) task.getResult()).getData();
                                String value = object.toString();
                            }
                        }
                    }
                });
    }

    /**
     * Sends an error to the one-shot listeners of the given type and clears each after firing; ALL
     * reaches the subscription, lifetime and in-app listeners. IN_APP reaches only the in-app
     * listener, so a failed lifetime load in queryInAppProductsWithLimit is reported there and not
     * to the product callback.
     */
    public final void notifyListeners(ProductType type, String error) {
        if (type == ProductType.ALL || type == ProductType.SUBSCRIPTIONS) {
            if (callbackHolder != null && callbackHolder.getSubscriptionListener() != null) {
                callbackHolder.getSubscriptionListener().onError(error);
                callbackHolder.setSubscriptionListener(null);
            }
        }
        if (type == ProductType.ALL || type == ProductType.LIFE_TIME) {
            if (callbackHolder != null && callbackHolder.getProductCallback() != null) {
                callbackHolder.getProductCallback().onError(error);
                callbackHolder.setProductCallback(null);
            }
        }
        if (type == ProductType.ALL || type == ProductType.IN_APP) {
            if (callbackHolder != null && callbackHolder.getInAppListener() != null) {
                callbackHolder.getInAppListener().onError(error);
                callbackHolder.setInAppListener(null);
            }
        }
        if (type == ProductType.IN_APP) {
            if (callbackHolder != null) {
                callbackHolder.getEmptyCallback();
            }
        }
    }

    /**
     * Three independent one-shot listener slots, each set through a BillingManager setter and
     * nulled by the code that fires it.
     */
    public static class CallbackHolder {
        public SubscriptionListener subscriptionListener;
        public ProductCallback productCallback;
        public InAppListener inAppListener;

        public SubscriptionListener getSubscriptionListener() {
            return subscriptionListener;
        }

        public void setSubscriptionListener(SubscriptionListener listener) {
            subscriptionListener = listener;
        }

        public InAppListener getInAppListener() {
            return inAppListener;
        }

        public void setInAppListener(InAppListener listener) {
            inAppListener = listener;
        }

        public ProductCallback getProductCallback() {
            return productCallback;
        }

        public void setProductCallback(ProductCallback callback) {
            productCallback = callback;
        }

        /**
         * Always returns null.
         */
        public EmptyCallback getEmptyCallback() {
            return null;
        }
    }

    /**
     * Single purchase listener slot that stays in place across purchases.
     */
    public static class PurchaseListenerHolder {
        public PurchaseListener listener;

        public PurchaseListener getListener() {
            return listener;
        }

        public void setListener(PurchaseListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Loads owned purchases through the legacy BillingProcessor off the main thread and applies
     * them afterwards. Weak references let the processor and context be collected while the task
     * runs; the processor is checked before each use.
     */
    public static class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        public final WeakReference<BillingProcessor> dialogRef;
        public final WeakReference<Context> contextRef;
        public final int mode;

        public RefreshTask(BillingProcessor dialog, Context context, int mode) {
            this.dialogRef = new WeakReference<>(dialog);
            this.contextRef = new WeakReference<>(context);
            this.mode = mode;
        }

        /**
         * Returns false when the processor is gone or not initialised, which makes
         * handleSyncResult return at once.
         */
        public Boolean runSync(Void... params) {
            BillingProcessor dialog = dialogRef.get();
            if (dialog != null && dialog.isInitialized()) {
                return dialog.loadOwnedPurchasesFromGoogle();
            }
            return Boolean.FALSE;
        }

        /**
         * Keeps only owned products in AppUtils' predefined list. Each of them is added to the
         * stored purchase set even when its transaction details are missing, while only those with
         * full purchase data get their order id stored and are verified again.
         */
        public void handleSyncResult(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                return;
            }

            BillingProcessor dialog = dialogRef.get();
            if (dialog == null || !dialog.isInitialized()) {
                return;
            }

            List<String> names = new ArrayList<>(dialog.listOwnedProducts());
            if (names.isEmpty()) {
                return;
            }

            ArrayList<PurchaseData> payloads = new ArrayList<>();
            for (String name : names) {
                if (!AppUtils.isInPredefinedList(name)) continue;

                AppPreferences.addAllUserPurchase(contextRef.get(), name);
                TransactionDetails loaded = dialog.getPurchaseTransactionDetails(name);
                if (loaded == null) continue;
                PurchaseInfo data = loaded.purchaseInfo;
                if (data == null) continue;
                PurchaseData payload = data.purchaseData;
                if (payload == null) continue;
                payloads.add(payload);
                AppPreferences.addPurchaseOrder(contextRef.get(), data.purchaseData.orderId);
            }

            if (payloads.isEmpty()) {
                return;
            }

            // Each collected product is removed from the store first and then verified again with
            // the task's mode.
            SubscriptionManager manager = SubscriptionManager.getInstance(contextRef.get());
            for (PurchaseData payload : payloads) {
                manager.removeProduct(payload.productId);
                manager.verifyLegacyPurchase(payload, mode);
            }
        }

        /**
         * AsyncTask runs this on the executor chosen in showSyncDialog, and onPostExecute then
         * runs on the main thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return runSync(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleSyncResult(success);
        }
    }

    /**
     * Selects which listeners notifyListeners reaches; ALL covers the other three.
     */
    public enum ProductType {
        LIFE_TIME,
        SUBSCRIPTIONS, IN_APP, ALL;
    }

    /**
     * Result of the lifetime load, fired once by persistLifetimePurchases or
     * restoreInAppPurchases, or given an error by notifyListeners for LIFE_TIME or ALL.
     */
    public interface ProductCallback {
        public void onError(String error);

        public void onLoaded(LifetimeProduct lifetimeProducts);

    }

    /**
     * onPurchase is called by handleNewPurchase for non-game products and by handlePurchase after
     * a game package is consumed; onPurchaseFailed receives the BillingResult of a failed update,
     * a failed validation or a failed connection.
     */
    public interface PurchaseListener {
        public void onPurchase(Purchase purchase);

        public void onPurchaseFailed(BillingResult result);

    }

    /**
     * Receives the slot list from verifySubscriptions when the query was made with
     * isProductCallback true.
     */
    public interface SubscriptionListener {
        public void onError(String error);

        public void onLoaded(ArrayList<Slot> slots);
    }

    /**
     * Receives product details in request order from queryInAppDetails.
     */
    public interface InAppListener {
        public void onError(String error);

        public void onLoaded(ArrayList<ProductPurchase> inAppProducts);
    }

    /**
     * Marker type with no methods, returned only as null by getEmptyCallback.
     */
    public interface EmptyCallback {
    }

}
