// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow never completes.
package com.android.billingclient.api;

public final class ConsumeParams {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
