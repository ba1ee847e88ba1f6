// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow never completes.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Product details as Play Billing gives them, read from JSON. The stand-in client builds them with
 * the requested id and type and the prices of its small catalogue table.
 */
public final class ProductDetails {
    /**
     * Keeps the raw JSON and its parsed form, and every getter reads its field from that parse on
     * demand, giving an empty string, zero or null when the key is missing.
     */
    private final String json;
    private final JSONObject parsed;

    /**
     * Play Billing rejects an empty productId or type here with IllegalArgumentException, but this
     * stub accepts them.
     */
    public ProductDetails(String json) throws org.json.JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    public String getProductId() {
        return parsed.optString("productId");
    }

    public String getProductType() {
        return parsed.optString("type");
    }

    public String getTitle() {
        return parsed.optString("title");
    }

    public String getName() {
        return parsed.optString("name");
    }

    public String getDescription() {
        return parsed.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject o = parsed.optJSONObject("oneTimePurchaseOfferDetails");
        return o == null ? null : new OneTimePurchaseOfferDetails(o);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray a = parsed.optJSONArray("subscriptionOfferDetails");
        if (a == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(new SubscriptionOfferDetails(a.optJSONObject(i)));
        return list;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + json + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject o;

        OneTimePurchaseOfferDetails(JSONObject o) {
            this.o = o;
        }

        public String getFormattedPrice() {
            return o.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return o.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return o.optString("priceCurrencyCode");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject o;

        SubscriptionOfferDetails(JSONObject o) {
            this.o = o;
        }

        public String getBasePlanId() {
            return o.optString("basePlanId");
        }

        public String getOfferId() {
            String id = o.optString("offerId");
            return id.isEmpty() ? null : id;
        }

        public String getOfferToken() {
            return o.optString("offerIdToken");
        }

        public List<String> getOfferTags() {
            List<String> tags = new ArrayList<>();
            JSONArray a = o.optJSONArray("offerTags");
            if (a != null) for (int i = 0; i < a.length(); i++) tags.add(a.optString(i));
            return tags;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(o.optJSONArray("pricingPhases"));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        PricingPhases(JSONArray a) {
            if (a != null) for (int i = 0; i < a.length(); i++) list.add(new PricingPhase(a.optJSONObject(i)));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final JSONObject o;

        PricingPhase(JSONObject o) {
            this.o = o;
        }

        public String getFormattedPrice() {
            return o.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return o.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return o.optString("priceCurrencyCode");
        }

        public String getBillingPeriod() {
            return o.optString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return o.optInt("billingCycleCount");
        }

        public int getRecurrenceMode() {
            return o.optInt("recurrenceMode");
        }
    }
}
