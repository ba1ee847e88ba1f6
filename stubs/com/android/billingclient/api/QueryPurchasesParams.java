// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow never completes.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private String productType;

    public String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return params;
        }
    }
}
