/*
 * Shows a discount overlay that compares two offers and buys the discounted one. onViewCreated
 * wires the close and buy buttons and fills the texts through bindOffer. bindOffer takes the
 * struck-through price from primaryOffer and the new price and percent from secondaryOffer. On
 * each tap, the buy button first sets a purchase listener on the BillingManager from getInstance
 * and then starts the purchase, so success closes the overlay and failure goes to
 * showPurchaseError. close removes the fragment on the UI thread. When openedFromDialog is set and
 * the host is a MainActivity, close first calls that activity's onPaywallClosed.
 */
package onboarding;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;

import app.media.TouchFadeListener;
import app.res2.StringIds;
import dialogs.MessageDialog;

/**
 * Discount offer laid over the current screen: the regular offer's price struck through beside
 * the discounted offer, which the buy button purchases. Shown by app.notify.SubscriptionManager
 * (six-month and yearly discounts) and by AnimatedResultDialog. Both offers must be set before
 * the view is created.
 */
public class OfferFragment3 extends Fragment {

    /**
     * Read when the view is created and again when buy is tapped, so both must be set before the
     * fragment is added.
     */
    public ProductPurchase.OfferDetail primaryOffer, secondaryOffer;
    /** Set when AnimatedResultDialog hid the menu for the offer; closing shows it again. */
    public boolean openedFromDialog = false;

    public void setPrimaryOffer(ProductPurchase.OfferDetail offer) {
        this.primaryOffer = offer;
    }

    public void setSecondaryOffer(ProductPurchase.OfferDetail offer) {
        this.secondaryOffer = offer;
    }

    /**
     * Another name for setPrimaryOffer; setSecondOffer likewise calls setSecondaryOffer.
     */
    public void setFirstOffer(ProductPurchase.OfferDetail offer) {
        setPrimaryOffer(offer);
    }

    public void setSecondOffer(ProductPurchase.OfferDetail offer) {
        setSecondaryOffer(offer);
    }

    public void setOpenedFromDialog(boolean openedFromDialog) {
        this.openedFromDialog = openedFromDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offer_compare_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close action runs inside the click filter, and close itself posts the removal to the
        // UI thread.
        new TouchFadeListener(view.findViewById(R.id.offerClose), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                close();
                return false;
            }
        });

        bindOffer(view);

        new TouchFadeListener(view.findViewById(R.id.offerBuy), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getActivity() != null) {
                    BillingManager billing = BillingManager.getInstance(getActivity());
                    // The listener is set on each tap, just before startPurchase, so the purchase
                    // this tap starts reports back to this fragment's close and error handling.
                    billing.setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onPurchase(Purchase purchase) {
                            close();
                        }

                        @Override
                        public void onPurchaseFailed(BillingResult result) {
                            showPurchaseError(result);
                        }
                    });
                    // Starts nothing when secondaryOffer is null, even though the listener has
                    // already been set.
                    startPurchase(billing);
                }
                return false;
            }
        });
    }

    /** Fills the texts: without both offers the page keeps its empty texts. */
    public void bindOffer(View view) {
        ((TextView) view.findViewById(R.id.offerTitle)).setText(getString(R.string.offer_discount_title));
        // When an offer is missing, only the title has been set; the price and percent views keep
        // what the layout gives them.
        if (primaryOffer == null || secondaryOffer == null) {
            return;
        }
        showPrices(view, primaryOffer.getFormattedPrice(), secondaryOffer.getFormattedPrice(), secondaryOffer.getDiscountPercent());
    }

    /**
     * The whole oldPrice gets a strikethrough span. A percent of 30 fills the percent label from
     * the offer_percent format, while 0 or a negative percent hides that label instead.
     */
    public final void showPrices(View view, String oldPrice, String newPrice, int percent) {
        SpannableString struck = new SpannableString(oldPrice);
        struck.setSpan(new StrikethroughSpan(), 0, struck.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.offerOldPrice)).setText(struck);
        ((TextView) view.findViewById(R.id.offerNewPrice)).setText(newPrice);
        TextView percentText = view.findViewById(R.id.offerPercent);
        if (percent > 0) {
            percentText.setText(getString(R.string.offer_percent, percent));
        } else {
            percentText.setVisibility(View.GONE);
        }
    }

    public void startPurchase(BillingManager billing) {
        if (secondaryOffer != null) {
            billing.startPurchaseCheck(getActivity(), secondaryOffer);
        }
    }

    /** A user cancel is silent; any other failure shows the billing message. */
    public final void showPurchaseError(final BillingResult result) {
        // With no activity, the error has no context for the dialog, so it is dropped along with a
        // user cancel.
        if (getActivity() == null || result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }
        // The dialog is posted to the UI thread, where getContext is checked again because the
        // fragment may have detached in the meantime.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    new MessageDialog().showTitledMessage(getContext(), getString(StringIds.purchaseErrorTitle), getString(StringIds.purchaseErrorMessage, result.getDebugMessage()));
                }
            }
        });
    }

    public final void close() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the fragment can be removed between
                // posting and running. This keeps a second tap or a late purchase result from
                // removing it twice.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                if (openedFromDialog && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onPaywallClosed();
                }
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, for example when a purchase finishes while the app is in the
                // background.
                getActivity().getSupportFragmentManager().beginTransaction().remove(OfferFragment3.this).commitAllowingStateLoss();
            }
        });
    }
}
