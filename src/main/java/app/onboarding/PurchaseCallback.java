/*
 * Handles the result of the purchase that PricingFragment.startPurchase starts. On success it
 * restores the tapped view, notifies a HostActivity when the selected plan matches a fixed billing
 * period and offer tag, and always advances the fragment. On failure it restores the view and
 * shows an error dialog unless b() returns 1.
 */
package app.onboarding;

import android.view.View;

import res.StringIds;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.HostActivity;
import com.norvotix.utils.BillingManager;

import dialogs.ErrorDialog;

public class PurchaseCallback implements BillingManager.PurchaseListener {
    final PricingFragment pricingFragment;
    final View view;

    public PurchaseCallback(PricingFragment pricingFragment, View view) {
        this.pricingFragment = pricingFragment;
        this.view = view;
    }

    @Override
    public void onPurchase(Purchase purchase) {
        if (view != null) {
            view.setAlpha(1.0f);
        }
        if (pricingFragment.getContext() != null && pricingFragment.getContext() instanceof HostActivity) {
            // Period and offer tag are both matched case-insensitively, against the fragment's
            // selectedPlan at the time the result arrives.
            if (pricingFragment.selectedPlan.getBillingPeriod().equalsIgnoreCase("p12m") && pricingFragment.selectedPlan.getOfferTag().equalsIgnoreCase("freetrial")) {
                ((HostActivity) pricingFragment.getContext()).onTrialPurchased();
            }
        }

        // Runs whether or not the trial notice was sent.
        pricingFragment.goNext();
    }

    @Override
    public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
        if (view != null) {
            view.setAlpha(1.0f);
        }
        switch (billingResult.b()) {
            case 1: {
                // user cancelled
                break;
            }
            default: {
                // Skips the dialog when the fragment no longer has a context.
                if (pricingFragment.getContext() != null) {
                    ErrorDialog errorDialog = new ErrorDialog();
                    errorDialog.show(pricingFragment.getContext(), pricingFragment.getResources().getString(StringIds.purchase_error_title), pricingFragment.getResources().getString(StringIds.purchase_error_message, billingResult.a()));
                }
            }
        }
    }
}
