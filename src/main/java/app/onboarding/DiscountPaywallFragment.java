/*
 * Shows a discounted subscription offer beside the struck-out original price and buys the
 * discounted product through BillingHelper. Both products must be set before the view is created,
 * because onViewCreated builds the discount layout only when both are non-null. The back key, the
 * close button and a successful purchase all go through postCloseEvent, which posts an ActionEvent
 * on the default EventBus and removes the fragment one second later. A successful purchase sets
 * the purchased flag, which onDestroyView reads to decide whether a pending rating prompt appears,
 * before it tells a MainActivity host that the paywall closed.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingHelper;
import com.norvotix.utils.SubscriptionProduct;

import app.events.ActionEvent;

import java.text.NumberFormat;

import app.dialogs.MessageDialog;
import app.media.TouchFadeListener;
import app.rating.RatingDialog;
import app.res.DimenRes;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class DiscountPaywallFragment extends Fragment {

    /**
     * discountProduct supplies the shown price, the logged product id and the purchase target, and
     * originalProduct supplies only the struck-out price.
     */
    public SubscriptionProduct originalProduct, discountProduct;
    /**
     * When true, onDestroyView shows a RatingDialog unless a purchase succeeded first.
     */
    public boolean pendingRating = false;
    /**
     * Set only in onPurchaseSuccess, and read in onDestroyView to skip the rating prompt.
     */
    public boolean purchased  = false;

    public void setPendingRating(boolean pendingRating) {
        this.pendingRating = pendingRating;
    }

    public void setOriginalProduct(SubscriptionProduct originalProduct) {
        this.originalProduct = originalProduct;
    }

    public void setDiscountProduct(SubscriptionProduct discountProduct) {
        this.discountProduct = discountProduct;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; setupDiscountViews later replaces the
        // content of its purchase container.
        return inflater.inflate(ResourceIds2.fragmentPaywall, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing by the back key or close button with pendingRating true shows the dialog, while
        // a purchase that succeeded earlier suppresses it.
        if (pendingRating && !purchased) {
            (new RatingDialog()).show(getActivity());
        }

        if(getContext() != null) {
            // Only a MainActivity host receives onPaywallClosed, and a detached fragment has no
            // context to notify.
            if(getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).onPaywallClosed();
            }
        }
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
                    // that event so it is not handled further.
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
        // Without both products no purchase views are built and the header stays visible.
        if(originalProduct != null && discountProduct != null) {
            View header = view.findViewById(ViewIds.paywallHeader);
            if (header != null) {
                header.setVisibility(View.GONE);
            }

            setupDiscountViews(view);
        }
    }

    private void removeFragment() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the delayed removal run even after the activity has
            // saved its state, where a plain commit would throw.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void setupDiscountViews(View view) {
        if (getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                RelativeLayout container = view.findViewById(ViewIds.purchaseContainer);
                // Clears the container so the inflated discount view becomes its only child.
                container.removeAllViewsInLayout();
                // Inflated with no root, so its size comes from the layout params given to addView
                // next.
                View purchaseView = inflater.inflate(ResourceIds2.discountPurchaseView, null, false);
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
                // NumberFormat.getInstance groups digits for the default locale, so 6000 shows as
                // "6,000" in an English locale and "6.000" in a German one.
                checkList1.setText(getString(ResourceIds3.wordsCountFeature, NumberFormat.getInstance().format(6000L)));

                TextView newPrice = view.findViewById(ViewIds.discountPriceText);
                // getDimensionPixelSize yields pixels, while setTextSize(float) expects sp, so the
                // value is converted first to avoid scaling it twice.
                newPrice.setTextSize(AppUtils.pxToSp(getResources().getDimensionPixelSize(DimenRes.paywallPriceTextSize)));
                newPrice.setText(discountProduct.getOffer().getFormattedPrice());

                TextView oldPrice = view.findViewById(ViewIds.originalPriceText);
                SpannableString spanString = new SpannableString(originalProduct.getOffer().getFormattedPrice());
                // The span covers the whole price from 0 to its length, and EXCLUSIVE_EXCLUSIVE
                // keeps text inserted at either edge from being struck through.
                spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                oldPrice.setText(spanString);

                TextView conditions = view.findViewById(ViewIds.discountPercentText);
                int percent = AppUtils.calculateLifetimeDiscount(originalProduct, discountProduct);
                // A result of 0 leaves the label with its layout text, while 40, for example,
                // shows as "-40%".
                if (percent != 0) {
                    conditions.setText("-" + percent + "%");
                }

                // Logs the discount price amount and the same percent, including 0 when no label
                // was set.
                AppUtils.logPaywallShown(getContext(), discountProduct.getProductId(), AppUtils.getPaywallSource(), discountProduct.getOffer().getPriceAmount(), percent);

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
                        helper.purchaseProduct(getActivity(), discountProduct);
                        // A new listener is set on every tap and captures the tapped view, so the
                        // alpha reset applies to whichever view was touched.
                        helper.setPurchaseListener(new BillingHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess(Purchase pr) {
                                if (v != null) {
                                    v.setAlpha(1f);
                                }

                                // Set before postCloseEvent, so onDestroyView sees it when the
                                // delayed removal tears the view down.
                                purchased = true;

                                postCloseEvent();
                            }

                            @Override
                            public void onPurchaseError(BillingResult billingResult) {
                                if (v != null) {
                                    v.setAlpha(1f);
                                }
                                if (getContext() != null) {
                                    // A user cancellation closes silently, and any other failure
                                    // shows a dialog with the billing debug message, but only
                                    // while the fragment still has a context.
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                                        new MessageDialog().show(getContext(), getResources().getString(ResourceIds3.purchaseErrorTitle),  getResources().getString(ResourceIds3.purchaseErrorMessage, billingResult.getDebugMessage()));
                                    }
                                }
                            }
                        });

                        return false;
                    }
                };

                TextView buy = view.findViewById(ViewIds.buyButton);
                new TouchFadeListener(buy, true).setClickFilter(buyHandler);

                // The listener sits on the container itself, which after the refill above holds
                // the discount purchase view.
                new TouchFadeListener(view.findViewById(ViewIds.purchaseContainer), true).setClickFilter(buyHandler);
            }
        }
    }

    //MARK: - Helpers
    private void postCloseEvent() {
        if (getActivity() != null) {
            // The event is posted at once, so subscribers see it a full second before the fragment
            // is removed.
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
