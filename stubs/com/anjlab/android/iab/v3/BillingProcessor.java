// Local stand-in for the legacy in-app billing library (com.anjlab.android.iab.v3:library), which no
// registry here serves and whose Play Store billing service does not exist on this machine. It answers
// unpaid: it initializes, loads owned purchases successfully and lists none, unless a test sets them
// through BillingProcessor.setTestOwnedPurchases. It never makes or grants a purchase itself.
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {
    public interface IBillingHandler {
        void onBillingInitialized();

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);
    }

    /** Owned purchases the stand-in reports, by product id; empty unless a test sets them. */
    private static final Map<String, TransactionDetails> testOwned = new LinkedHashMap<>();

    /** Test hook: sets the owned purchases (null or empty clears them). */
    public static synchronized void setTestOwnedPurchases(List<TransactionDetails> purchases) {
        testOwned.clear();
        if (purchases != null) {
            for (TransactionDetails details : purchases) testOwned.put(details.productId, details);
        }
    }

    private final IBillingHandler handler;
    private final Map<String, TransactionDetails> owned = new LinkedHashMap<>();
    private volatile boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public void initialize() {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (handler != null) handler.onBillingInitialized();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        if (!initialized) return false;
        synchronized (BillingProcessor.class) {
            synchronized (owned) {
                owned.clear();
                owned.putAll(testOwned);
            }
        }
        return true;
    }

    public List<String> listOwnedProducts() {
        synchronized (owned) {
            return new ArrayList<>(owned.keySet());
        }
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        synchronized (owned) {
            return owned.get(productId);
        }
    }
}
