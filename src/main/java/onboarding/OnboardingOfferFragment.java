/*
 * Shows the onboarding paywall with monthly, yearly and lifetime plans and starts the purchase of
 * the chosen plan. onViewCreated fills in prices from SubscriptionManager, preselects the yearly
 * plan and wires each plan card to setupPlanOptions. setupPlanOptions highlights that card, sets
 * the purchase button text and attaches a purchase handler for the plan. purchaseProduct and
 * purchaseOffer start a billing flow through the BillingManager singleton, and on success
 * reportProgress moves the pager on. onResume logs the paywall view and records it as the last
 * visited onboarding page.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.billing.SubscriptionManager;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;

import dialogs.MessageDialog;
import products.LifetimeProduct;

/**
 * Plan numbers used throughout: 1 is monthly, 2 is yearly, 3 is lifetime.
 */
public class OnboardingOfferFragment extends BaseFragment {

    @Override
    public void createPageItem() {
        // Flow mode 1 passes 140, any other mode 330.
        int heightRes = getFlowMode() == 1 ? 140 : 330;
        // When the stored hard-pay value is 1, -1 is passed in place of the offer image drawable.
        int buttonStyle = AppPreferences.getHardPayValue(getActivity()) == 1 ? -1 : DrawableIds.offerImage;
        OnboardingItem item = new OnboardingItem(
                "screen_onb_offer",
                ColorIds.offerBackground,
                buttonStyle,
                heightRes,
                null,
                null
        );
        item.setHighlighted(true);
        item.applyOfferStyle();
        pageListener.onPageItemCreated(item);
    }

    /**
     * Writes the formatted one-time offer price of the active lifetime product into the lifetime
     * label. With no active lifetime product, or none behind it, the label keeps its layout text.
     */
    public final void bindUserName(View view) {
        TextView nameLabel = view.findViewById(ResourceIds.lifetimeLabel);
        LifetimeProduct activeCourse = SubscriptionManager.getInstance(getContext()).getActiveLifetimeStatus();
        if (activeCourse != null && activeCourse.getProduct() != null) {
            nameLabel.setText(activeCourse.getProduct().getOneTimeOffer().getFormattedPrice());
        }
    }

    public final void bindPrice(View view) {
        TextView priceLabel = view.findViewById(ResourceIds.monthlyPriceLabel);
        // The monthly offer comes from the subscription product's state. AppUtils formats it from
        // its currency code and micro amount before it goes into the monthly format string.
        ProductPurchase.OfferDetail monthlyOffer = SubscriptionManager.getInstance(getContext())
                .getProductById("com.fel.one.subscription")
                .getState()
                .getMonthly();
        priceLabel.setText(
                getResources().getString(StringIds.monthlyPriceFormat,
                        AppUtils.getPriceTotal(getContext(), monthlyOffer.getPriceCurrencyCode(), monthlyOffer.getPriceAmountMicros()))
        );
    }

    public final void bindSavings(View view) {
        TextView savingsBadge = view.findViewById(ResourceIds.trialBadge);
        TextView yearlyPrice = view.findViewById(ResourceIds.yearlyPriceLabel);
        TextView yearlySavings = view.findViewById(ResourceIds.yearlySavingsLabel);

        // The yearly free-trial offer is priced only when AppPreferences allows it. Otherwise the
        // plain yearly offer is priced and the trial badge is hidden.
        boolean trialAvailable = AppPreferences.isOfferAllowed(getContext(),
                SubscriptionManager.getInstance(getContext())
                        .getProductById("com.fel.one.subscription").getState().getYearlyFreeTrial());

        ProductPurchase product = SubscriptionManager.getInstance(getContext())
                .getProductById("com.fel.one.subscription").getState();

        ProductPurchase.OfferDetail yearlyOffer = trialAvailable
                ? product.getYearlyFreeTrial()
                : product.getYearly();

        // Savings is the yearly price per month as a percentage of the monthly price, rounded to
        // the nearest multiple of 5 and taken from 100. Example: 59,990,000 yearly micros is 4.999
        // a month. Against 9,990,000 monthly micros that is 50.04 percent. Divided by 5 it is
        // 10.008, which rounds to 10; times 5 is 50, so 50% is shown.
        int savingsRounded = 100 - Math.round(
                (yearlyOffer.getPriceAmountMicros() / 1000000f / 12f)
                        / (product.getMonthly().getPriceAmountMicros() / 1000000f)
                        * 100f / 5f
        ) * 5;

        yearlyPrice.setText(getResources().getString(StringIds.yearlyPriceFormat,
                AppUtils.getPriceTotal(getContext(), yearlyOffer.getPriceCurrencyCode(), yearlyOffer.getPriceAmountMicros())));

        yearlySavings.setText(getResources().getString(StringIds.savePercentFormat, savingsRounded + "%"));

        // INVISIBLE rather than GONE keeps the badge's space, so the layout doesn't shift between
        // the two cases.
        savingsBadge.setVisibility(trialAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setupPlanOptions(final View view, final int plan) {
        // Without a context no drawable or string can be loaded, so nothing changes.
        if (getContext() == null) return;

        TextViewCustom outroLabel = view.findViewById(ResourceIds.purchaseButton).findViewById(ResourceIds.buttonLabel);
        ConstraintLayout monthlyCard = view.findViewById(ResourceIds.monthlyPlan);
        ConstraintLayout yearlyCard = view.findViewById(ResourceIds.yearlyPlan);
        ConstraintLayout lifetimeCard = view.findViewById(ResourceIds.lifetimePlan);

        // All three cards are reset to the plain background first, so only the card for the
        // current plan ends up with the selected background.
        monthlyCard.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.planBackground));
        yearlyCard.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.planBackground));
        lifetimeCard.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.planBackground));

        String outroMessage;
        // Read once per call and captured by the click handler below, so the yearly offer bought
        // follows the purchase state at the time the plan was selected.
        boolean notInPurchases = AppPreferences.isNotInPurchases(getContext(), "com.fel.one.subscription", "freetrial");

        // A plan other than 1, 2 or 3 highlights no card and leaves the button text as it was.
        switch (plan) {
            case 2:
                // The yearly button shows a message built by AppUtils from the yearly free-trial
                // offer; the other plans show the plain continue text.
                outroMessage = AppUtils.getCongratsMessage(getContext(),
                        SubscriptionManager.getInstance(getContext())
                                .getProductById("com.fel.one.subscription")
                                .getState()
                                .getYearlyFreeTrial());
                yearlyCard.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.planSelectedBackground));
                outroLabel.setText(outroMessage);
                break;
            case 3:
                outroMessage = getResources().getString(StringIds.continueText);
                lifetimeCard.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.planSelectedBackground));
                outroLabel.setText(outroMessage);
                break;
            case 1:
                outroMessage = getResources().getString(StringIds.continueText);
                monthlyCard.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.planSelectedBackground));
                outroLabel.setText(outroMessage);
                break;
        }

        // Each call attaches a new click filter to the purchase button, bound to this call's plan,
        // so tapping a card changes what the button buys.
        new TouchFadeListener(outroLabel, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                LifetimeProduct course;
                ProductPurchase product;

                switch (plan) {
                    case 1:
                        ProductPurchase.OfferDetail monthlyOffer = SubscriptionManager.getInstance(getContext())
                                .getProductById("com.fel.one.subscription").getState().getMonthly();
                        purchaseOffer(button, monthlyOffer);
                        break;
                    case 2:
                        product = SubscriptionManager.getInstance(getContext())
                                .getProductById("com.fel.one.subscription").getState();
                        // Uses the free-trial yearly offer when AppPreferences reports the trial
                        // is not among the user's purchases, otherwise the regular yearly offer.
                        ProductPurchase.OfferDetail displayedOffer = notInPurchases
                                ? product.getYearlyFreeTrial()
                                : product.getYearly();
                        purchaseOffer(button, displayedOffer);
                        break;
                    case 3:
                        course = true
                                ? SubscriptionManager.getInstance(getContext()).getActiveLifetimeStatus()
                                : SubscriptionManager.getInstance(getContext()).getLifetimeProduct();
                        // With no lifetime product, tapping does nothing and the button is not
                        // dimmed.
                        if (course != null) {
                            purchaseProduct(button, course.getProduct());
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentOnboardingOffer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast needs the host activity to be an AuthOnboardingActivity. Flow mode 1 stores 4
        // as the last visited onboarding page, any other mode stores 10.
        if (getActivity() != null) {
            ((AuthOnboardingActivity) getActivity()).logOnboardingPaywall();
            AppPreferences.setLastVisitedOnboarding(getActivity(), getFlowMode() == 1 ? 4 : 10);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything below needs a context for resources, preferences and drawables.
        if (getContext() == null) return;

        View outroMonthly = view.findViewById(ResourceIds.monthlyPlan);
        View outroYearly = view.findViewById(ResourceIds.yearlyPlan);
        View outroLifetime = view.findViewById(ResourceIds.lifetimePlan);

        // These texts are written once here and are not refreshed when the user switches plans.
        bindPrice(view);
        bindSavings(view);
        bindUserName(view);

        View offerTerms = view.findViewById(ResourceIds.termsLink);
        View offerPrivacy = view.findViewById(ResourceIds.privacyLink);

        // The yearly plan starts selected; the card listeners below call setupPlanOptions again to
        // switch plans.
        setupPlanOptions(view, 2);

        // The language note is hidden when AppUtils has no descriptor for the stored language
        // value.
        if (!AppUtils.hasDescriptorForLanguage(getContext(), AppUtils.getOrCreateStoredValue(getContext()))) {
            view.findViewById(ResourceIds.languageNote).setVisibility(View.GONE);
        }

        new TouchFadeListener(outroMonthly, false).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                setupPlanOptions(view, 1);
                return false;
            }
        });

        new TouchFadeListener(outroYearly, false).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                setupPlanOptions(view, 2);
                return false;
            }
        });

        new TouchFadeListener(outroLifetime, false).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                setupPlanOptions(view, 3);
                return false;
            }
        });

        new TouchFadeListener(offerTerms, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                try {
                    // Opens the terms page in a viewing activity; any failure, such as no app able
                    // to open the link, is ignored.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/termsapp")));
                } catch (Exception ignored) {
                }
                return false;
            }
        });

        new TouchFadeListener(offerPrivacy, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacyapp")));
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    /**
     * Flow mode 1 goes to page 7 after a purchase, any other mode to page 13.
     */
    public final void reportProgress() {
        pageListener.onPageChanged(getFlowMode() == 1 ? 7 : 13);
    }

    /**
     * Dims the tapped view to half opacity while the lifetime purchase runs and restores it on
     * either outcome.
     */
    public final void purchaseProduct(final View clickedView, ProductPurchase product) {
        if (clickedView != null) {
            clickedView.setAlpha(0.5f);
        }
        BillingManager billingManager = BillingManager.getInstance(getContext());
        billingManager.startLifetimePurchase(getActivity(), product);
        billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                // Only the lifetime path logs the purchase, and only when the host is an
                // AuthOnboardingActivity.
                if (getActivity() instanceof AuthOnboardingActivity) {
                    ((AuthOnboardingActivity) getActivity()).logPaywallPurchase();
                }
                if (clickedView != null) {
                    clickedView.setAlpha(1f);
                }
                reportProgress();
            }

            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                if (clickedView != null) {
                    clickedView.setAlpha(1f);
                }
                // A user cancel only restores the view. Any other failure shows an error dialog
                // with the billing debug message, provided the fragment still has a context.
                if (getContext() != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    new MessageDialog().showTitledMessage(getContext(),
                            getResources().getString(StringIds.purchaseErrorTitle),
                            getResources().getString(StringIds.purchaseErrorMessage, billingResult.getDebugMessage()));
                }
            }
        });
    }

    /**
     * Follows the same flow as purchaseProduct for subscription offers, but starts through
     * startPurchaseCheck and logs no purchase.
     */
    public final void purchaseOffer(final View clickedView, ProductPurchase.OfferDetail offer) {
        if (clickedView != null) {
            clickedView.setAlpha(0.5f);
        }
        BillingManager billingManager = BillingManager.getInstance(getContext());
        billingManager.startPurchaseCheck(getActivity(), offer);
        billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                if (clickedView != null) {
                    clickedView.setAlpha(1f);
                }
                reportProgress();
            }

            @Override
            public void onPurchaseFailed(BillingResult result) {
                if (clickedView != null) {
                    clickedView.setAlpha(1f);
                }
                if (getContext() != null && result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    new MessageDialog().showTitledMessage(getContext(),
                            getResources().getString(StringIds.purchaseErrorTitle),
                            getResources().getString(StringIds.purchaseErrorMessage, result.getDebugMessage()));
                }
            }
        });
    }
}
