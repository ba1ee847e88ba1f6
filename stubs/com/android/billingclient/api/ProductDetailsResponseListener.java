// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow never completes.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
