// Local stand-in for the legacy in-app billing library (com.anjlab.android.iab.v3:library), which no
// registry here serves and whose Play Store billing service does not exist on this machine. It answers
// unpaid: it initializes, loads owned purchases successfully and lists none, unless a test sets them
// through BillingProcessor.setTestOwnedPurchases. It never makes or grants a purchase itself.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String productId;
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo info) {
        this.purchaseInfo = info;
        this.productId = info.purchaseData.productId;
    }
}
