/*
 * Shows a single trial subscription offer and buys it with BillingHelper.purchaseOffer. The offer
 * must be set before the view is created, because onViewCreated builds the purchase views and logs
 * the paywall only when it is non-null. The back key, the close button and a successful purchase
 * all go through postCloseEvent, which posts an ActionEvent on the default EventBus and removes
 * the fragment one second later. After a successful purchase of the "p12m" base plan with the
 * "freetrial" offer, a MainActivity2 host is told the free trial started.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.MainActivity2;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingHelper;
import com.norvotix.utils.SubscriptionProduct;

import app.events.ActionEvent;

import java.text.NumberFormat;

import app.dialogs.MessageDialog;
import app.media.TouchFadeListener;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class TrialPaywallFragment extends Fragment {

    /**
     * Supplies the product id, price, formatted price and plan and offer ids that are shown,
     * logged and purchased.
     */
    public SubscriptionProduct.Offer product;

    public void setProduct(SubscriptionProduct.Offer product) {
        this.product = product;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; setupPurchaseViews replaces the content of its purchase
        // container.
        return inflater.inflate(ResourceIds2.fragmentPaywall, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or its key listener
            // never receives the back key; both are set again on each resume.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP closes once per press, and returning true consumes
                    // that event.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        postCloseEvent();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an offer the layout stays as inflated and nothing is logged.
        if(product != null) {
            setupPurchaseViews(view);

            // Product summary; the result is not used
            new StringBuilder().append(product.getProductId()).append(" ").append(product.getBasePlanId()).append(" ").append(product.getOfferId()).append(" ").append(product.getPriceAmount());

            // 0 is logged as the discount percent for this paywall.
            AppUtils.logPaywallShown(getContext(), product.getProductId(), AppUtils.getPaywallSource(), product.getPriceAmount(), 0);
        }
    }

    private void removeFragment() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the delayed removal run after the activity has saved
            // its state, where a plain commit would throw.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void setupPurchaseViews(View view) {
        if (getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null) {
                RelativeLayout container = view.findViewById(ViewIds.purchaseContainer);
                // Clears the container so the inflated trial view becomes its only child.
                container.removeAllViewsInLayout();
                // Inflated with no root, so its size comes from the layout params given to addView
                // next.
                View purchaseView = inflater.inflate(ResourceIds2.trialPurchaseView, null, false);
                container.addView(purchaseView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                View closeButton = view.findViewById(ViewIds.closeButton);
                new TouchFadeListener(closeButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        postCloseEvent();
                        return false;
                    }
                });

                TextView checkList1 = view.findViewById(ViewIds.wordsCountText);
                // Formatted for the default locale, for example "6,000" in English.
                checkList1.setText(getString(ResourceIds3.wordsCountFeature, NumberFormat.getInstance().format(6000L)));

                TextView freetrialDetails = view.findViewById(ViewIds.trialInfoText);
                // The offer's formatted price is inserted into the free trial text.
                freetrialDetails.setText(getString(ResourceIds3.freeTrialInfo, product.getFormattedPrice()));

                // One filter is shared by the buy button and the whole purchase container, so
                // tapping either starts the same purchase.
                TouchFadeListener.TouchFilter buyHandler = new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View v) {
                        if (v != null) {
                            // The tapped view is dimmed while the purchase runs, and both
                            // callbacks restore full alpha.
                            v.setAlpha(0.5f);
                        }

                        BillingHelper helper = BillingHelper.getInstance(getContext());
                        helper.purchaseOffer(getActivity(), product);
                        // A new listener is set on every tap and captures the tapped view for the
                        // alpha reset.
                        helper.setPurchaseListener(new BillingHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess(Purchase pr) {
                                if (v != null) {
                                    v.setAlpha(1f);
                                }
                                if (getContext() != null) {
                                    if (getContext() instanceof MainActivity2) {
                                        // Both ids must match, ignoring case, so "P12M" with
                                        // "FreeTrial" also counts, while another plan or offer
                                        // closes without the notice.
                                        if (product.getBasePlanId().equalsIgnoreCase("p12m") && product.getOfferId().equalsIgnoreCase("freetrial")) {
                                            ((MainActivity2) getContext()).onFreeTrialStarted();
                                        }
                                    }
                                }

                                // The paywall closes after any successful purchase, whatever the
                                // host type.
                                postCloseEvent();
                            }

                            @Override
                            public void onPurchaseError(BillingResult billingResult) {
                                if (v != null) {
                                    v.setAlpha(1f);
                                }
                                if (getContext() != null) {
                                    // A user cancellation closes silently, and any other failure
                                    // shows a dialog with the billing debug message while a
                                    // context exists.
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                                        new MessageDialog().show(getContext(), getResources().getString(ResourceIds3.purchaseErrorTitle),  getResources().getString(ResourceIds3.purchaseErrorMessage, billingResult.getDebugMessage()));
                                    }
                                }
                            }
                        });

                        return false;
                    }
                };

                TextView yearlyBuy = view.findViewById(ViewIds.buyButton);
                // The button text comes from AppUtils for this specific offer.
                yearlyBuy.setText(AppUtils.getBuyButtonText(getContext(), product));
                new TouchFadeListener(yearlyBuy, true).setClickFilter(buyHandler);

                // The listener sits on the container, which after the refill holds the trial
                // purchase view.
                new TouchFadeListener(view.findViewById(ViewIds.purchaseContainer), true).setClickFilter(buyHandler);
            }
        }
    }


    //MARK: - Helpers
    private void postCloseEvent() {
        if (getActivity() != null) {
            // The event is posted at once, a full second before the fragment is removed.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(9));
            // new Handler() binds to the calling thread's looper, and removeFragment checks
            // getActivity again because the fragment may be detached when the delay ends.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            removeFragment();
                        }
                    },
                    1000L);
        }
    }
}
