// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow never completes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Purchases per product type that the queries return; empty unless a test sets them. */
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    /** Test hook: sets the purchases the stand-in reports for a product type ("inapp" or "subs"). */
    public static synchronized void setTestPurchases(String productType, List<Purchase> purchases) {
        if (purchases == null) testPurchases.remove(productType);
        else testPurchases.put(productType, new ArrayList<>(purchases));
    }

    static synchronized List<Purchase> purchasesOf(String productType) {
        List<Purchase> list = testPurchases.get(productType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new LocalBillingClient(listener);
        }
    }

    /** The stand-in client: replies on the main thread, as Play Billing does. */
    static final class LocalBillingClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean ready;

        LocalBillingClient(PurchasesUpdatedListener listener) {
        }

        private static BillingResult ok() {
            return BillingResult.of(BillingResponseCode.OK, "");
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            ready = true;
            main.post(() -> listener.onBillingSetupFinished(ok()));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available here");
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
            final List<ProductDetails> details = new ArrayList<>();
            try {
                for (QueryProductDetailsParams.Product p : params.getProductList()) {
                    JSONObject o = new JSONObject().put("productId", p.getProductId()).put("type", p.getProductType())
                            .put("title", p.getProductId()).put("name", p.getProductId()).put("description", "");
                    JSONObject price = new JSONObject().put("formattedPrice", "").put("priceAmountMicros", 0)
                            .put("priceCurrencyCode", "");
                    if (ProductType.SUBS.equals(p.getProductType())) {
                        // one base plan per period (p1m, p3m, p6m, p12m), each with its default offer
                        JSONArray offers = new JSONArray();
                        for (int months : new int[]{1, 3, 6, 12}) {
                            offers.put(new JSONObject().put("basePlanId", "p" + months + "m")
                                    .put("offerIdToken", "offer-" + p.getProductId() + "-p" + months + "m").put("offerTags", new JSONArray())
                                    .put("pricingPhases", new JSONArray().put(new JSONObject(price.toString())
                                            .put("billingPeriod", months == 12 ? "P1Y" : "P" + months + "M").put("recurrenceMode", 1))));
                        }
                        o.put("subscriptionOfferDetails", offers);
                    } else {
                        o.put("oneTimePurchaseOfferDetails", price);
                    }
                    details.add(new ProductDetails(o.toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> listener.onProductDetailsResponse(ok(), details));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
            final List<Purchase> purchases = purchasesOf(params.getProductType());
            main.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
        }

        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
            final List<PurchaseHistoryRecord> records = new ArrayList<>();
            try {
                for (Purchase p : purchasesOf(params.getProductType())) {
                    records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
            main.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
        }

        @Override
        public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
            main.post(() -> listener.onConsumeResponse(ok(), params.getPurchaseToken()));
        }

        @Override
        public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, final InAppMessageResponseListener listener) {
            main.post(() -> listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.NO_ACTION_NEEDED, null)));
            return ok();
        }
    }
}
