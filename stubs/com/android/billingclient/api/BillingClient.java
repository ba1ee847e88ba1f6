// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow opens and ends as the store's purchase sheet does
// when the user doesn't pay (onPurchasesUpdated with USER_CANCELED). Its catalogue answers as a store
// does, with plain EUR prices from a small table (base plans by period with their trial and discount
// offers; lifetime products and their NNoff variants; other one-time products).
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
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        LocalBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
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
            // the sheet opens; the user leaves it without paying
            if (listener != null) main.post(() -> listener.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled"), null));
            return ok();
        }

        /** The catalogue's prices in EUR micros: subscription base plans by period, one-time products by kind. */
        private static final String CURRENCY = "EUR";
        private static final int[] PLAN_MONTHS = {1, 3, 6, 12};
        private static final long[] PLAN_MICROS = {9_990_000L, 24_990_000L, 39_990_000L, 59_990_000L};
        private static final long LIFETIME_MICROS = 149_990_000L;
        private static final long OTHER_INAPP_MICROS = 4_990_000L;
        /** Offers per base plan: "freetrial" (7 days free), "freetrial3" (3 days), "NNoff" (first period NN% off). */
        private static final String[][] PLAN_OFFERS = {{"freetrial"}, {"freetrial"}, {"50off"},
                {"freetrial3", "freetrial", "10off", "20off", "30off", "40off", "50off", "60off", "70off",
                        "permanent-discount", "permanent-discount-trial"}};

        /** Subscriptions are the ".subscription" and ".family" ids; every other id is a one-time product. */
        static String kindOf(String productId) {
            return productId.contains(".subscription") || productId.contains(".family") ? ProductType.SUBS : ProductType.INAPP;
        }

        private static JSONObject phase(long micros, String period, int recurrenceMode) throws JSONException {
            String formatted = micros == 0 ? "Free" : String.format(java.util.Locale.US, "\u20ac%.2f", micros / 1e6);
            return new JSONObject().put("formattedPrice", formatted).put("priceAmountMicros", micros)
                    .put("priceCurrencyCode", CURRENCY).put("billingPeriod", period)
                    .put("billingCycleCount", recurrenceMode == 1 ? 0 : 1).put("recurrenceMode", recurrenceMode);
        }

        /** A base plan's default offer (offerId null) or a named offer: its discounted/free phase, then the full price. */
        private static JSONObject offer(String productId, String plan, String offerId, long micros, String period) throws JSONException {
            JSONArray phases = new JSONArray();
            if (offerId != null) {
                if (offerId.startsWith("freetrial") || offerId.equals("permanent-discount-trial")) {
                    phases.put(phase(0, offerId.equals("freetrial3") ? "P3D" : "P1W", 2));
                }
                int percent = offerId.startsWith("permanent") ? 25 : offerId.endsWith("off") ? Integer.parseInt(offerId.substring(0, 2)) : 0;
                if (percent > 0) phases.put(phase(micros * (100 - percent) / 100 / 10_000 * 10_000, period, 2));
            }
            phases.put(phase(micros, period, 1));
            return new JSONObject().put("basePlanId", plan).put("offerId", offerId == null ? "" : offerId)
                    .put("offerIdToken", "offer-" + productId + "-" + plan + (offerId == null ? "" : "-" + offerId))
                    .put("offerTags", new JSONArray()).put("pricingPhases", phases);
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
            final List<ProductDetails> details = new ArrayList<>();
            try {
                for (QueryProductDetailsParams.Product p : params.getProductList()) {
                    String id = p.getProductId();
                    // as Play, a product is answered only for its own type
                    if (!kindOf(id).equals(p.getProductType())) continue;
                    JSONObject o = new JSONObject().put("productId", id).put("type", p.getProductType())
                            .put("title", id).put("name", id).put("description", "");
                    if (ProductType.SUBS.equals(p.getProductType())) {
                        JSONArray offers = new JSONArray();
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\.(\\d+)month(?:\\.(\\d+off|trial))?").matcher(id);
                        for (int i = 0; i < PLAN_MONTHS.length; i++) {
                            String plan = "p" + PLAN_MONTHS[i] + "m";
                            String period = PLAN_MONTHS[i] == 12 ? "P1Y" : "P" + PLAN_MONTHS[i] + "M";
                            if (m.find(0)) {
                                // a single-plan product (".12month", ".6month.50off", ".1month.trial"): its one
                                // base plan, with the offer its id names ahead of the plain plan
                                if (Integer.parseInt(m.group(1)) != PLAN_MONTHS[i]) continue;
                                String named = m.group(2) == null ? null : m.group(2).equals("trial") ? "freetrial" : m.group(2);
                                if (named != null) offers.put(offer(id, plan, named, PLAN_MICROS[i], period));
                                offers.put(offer(id, plan, null, PLAN_MICROS[i], period));
                                continue;
                            }
                            // one base plan per period (p1m, p3m, p6m, p12m), each with its default offer and its offers
                            offers.put(offer(id, plan, null, PLAN_MICROS[i], period));
                            for (String name : PLAN_OFFERS[i]) offers.put(offer(id, plan, name, PLAN_MICROS[i], period));
                        }
                        o.put("subscriptionOfferDetails", offers);
                    } else {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\.(\\d+)off$").matcher(id);
                        long micros = !id.contains(".lifetime") ? OTHER_INAPP_MICROS
                                : m.find() ? LIFETIME_MICROS * (100 - Integer.parseInt(m.group(1))) / 100 / 10_000 * 10_000 : LIFETIME_MICROS;
                        JSONObject price = phase(micros, "", 0);
                        o.put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price.get("formattedPrice"))
                                .put("priceAmountMicros", micros).put("priceCurrencyCode", CURRENCY));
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
