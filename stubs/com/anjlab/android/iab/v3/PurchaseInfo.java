// Local stand-in for the legacy in-app billing library (com.anjlab.android.iab.v3:library), which no
// registry here serves and whose Play Store billing service does not exist on this machine. It answers
// unpaid: it initializes, loads owned purchases successfully and lists none, unless a test sets them
// through BillingProcessor.setTestOwnedPurchases. It never makes or grants a purchase itself.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;
    public final PurchaseData purchaseData;

    /** responseData is the purchase JSON (orderId, productId, purchaseToken, ...) the store returns. */
    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        PurchaseData data = new PurchaseData();
        try {
            JSONObject json = new JSONObject(responseData);
            data.orderId = json.optString("orderId");
            data.productId = json.optString("productId");
            data.purchaseToken = json.optString("purchaseToken");
        } catch (JSONException ignored) {
        }
        this.purchaseData = data;
    }
}
