/*
 * Presents three subscription cards and buys whichever one is selected. onViewCreated fills the
 * card prices from SubscriptionRepository, preselects card 2 through bindCard, and makes each card
 * reselect itself on tap. bindCard highlights one card, sets the continue label and attaches a
 * click filter that buys the monthly plan, the trial or base plan, or the primary group's bundle.
 * purchasePlan and purchaseBundle dim the button while billing runs, restore it on either outcome,
 * and call goNext after a success.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.media.TouchFadeListener;
import res.ColorRes;
import res.LayoutIds;
import app.res.ResourceIds;
import res.StringIds;
import app.res.ViewIds;

import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.CommonUtils;
import com.norvotix.utils.PlanBundle;
import com.norvotix.widgets.textview.TextViewCustom;

import data.SubscriptionRepository;
import db.PlanGroup;
import dialogs.ErrorDialog;
import androidx.core.content.ContextCompat;

public class SubscriptionFragment extends BaseFragment {

    @Override
    public void showPageMessage() {
        // Uses the constructor that also takes a tip color, together with the alternate layout.
        OnboardingItem message = new OnboardingItem("onboard_trial", ColorRes.trial_tip, ResourceIds.ic_trial, 180, null, null);
        message.setTrialStyle(true);
        message.useAltLayout();
        navigator.showMessage(message);
    }

    public final void bindTitle(View view) {
        TextView titleText = view.findViewById(ViewIds.card3_price);
        // If there is no primary group, or its bundle is null, the card 3 price keeps its layout
        // text.
        PlanGroup planGroup = SubscriptionRepository.getInstance(getContext()).getPrimaryGroup();
        if (planGroup != null && planGroup.getBundle() != null) {
            titleText.setText(planGroup.getBundle().getDisplayPlan().getFormattedPrice());
        }
    }

    public final void bindPrice(View view) {
        TextView planTitle = view.findViewById(ViewIds.card1_price);
        // The product and its plans are dereferenced directly, so the repository must already hold
        // the subscription product when the view is created.
        PlanBundle.PriceInfo monthly = SubscriptionRepository.getInstance(getContext()).getProduct("com.fel.one.subscription").getPlans().getMonthlyPlan();
        planTitle.setText(getResources().getString(StringIds.card1_price_format, CommonUtils.formatPrice(getContext(), monthly.getCurrencyCode(), monthly.getPriceMicros())));
    }

    public final void bindPlanComparison(View view) {
        TextView badge = view.findViewById(ViewIds.card2_badge);
        TextView monthlyPrice = view.findViewById(ViewIds.card2_price);
        TextViewCustom caption = view.findViewById(ViewIds.card2_discount);

        PlanBundle bundle = SubscriptionRepository.getInstance(getContext()).getProduct("com.fel.one.subscription").getPlans();
        // Trial availability decides which plan the card 2 price shows and whether its badge is
        // visible.
        boolean hasTrial = AppUtils.isTrialAvailable(getContext(), bundle.getTrialPlan());

        PlanBundle.PriceInfo relevant = hasTrial ? bundle.getTrialPlan() : bundle.getBasePlan();
        PlanBundle.PriceInfo monthly = bundle.getMonthlyPlan();

        // Micros are divided by one million to get currency units, for example 59,990,000 micros
        // becomes 59.99.
        float relevantAmount = relevant.getPriceMicros() / 1_000_000f;
        float monthlyAmount = (monthly.getPriceMicros() / 1_000_000f);
        // Saving against twelve monthly payments, rounded to a multiple of 5
        int discount = 100 - Math.round(relevantAmount / 12f / monthlyAmount * 100f / 5f) * 5;

        monthlyPrice.setText(getResources().getString(StringIds.card2_price_format, CommonUtils.formatPrice(getContext(), relevant.getCurrencyCode(), relevant.getPriceMicros())));
        // Worked example: 60.00 for the year against 10.00 monthly gives 60 / 12 / 10 = 0.5. Then
        // 50 / 5 = 10, which rounds to 10, so the discount is 100 - 50 = 50%. For 83.99 against
        // 9.99 the step gives 14.01, which rounds to 14, so the discount is 100 - 70 = 30%.
        caption.setText(getResources().getString(StringIds.discount_format, discount + "%"));

        // INVISIBLE keeps the badge's space, so the card does not reflow when there is no trial.
        badge.setVisibility(hasTrial ? View.VISIBLE : View.INVISIBLE);
    }

    public final void bindCard(View root, int index) {
        if (getContext() == null) return;

        // The label sits inside the continue button and is found through it.
        TextViewCustom cardTitle = root.findViewById(ViewIds.continue_button).findViewById(ViewIds.button_label);
        ConstraintLayout card1 = root.findViewById(ViewIds.card1);
        ConstraintLayout card2 = root.findViewById(ViewIds.card2);
        ConstraintLayout card3 = root.findViewById(ViewIds.card3);

        // All three cards are reset first so that only the chosen one ends up highlighted. An
        // index outside 1 to 3 leaves every card unselected and the label unchanged.
        card1.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bg_card));
        card2.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bg_card));
        card3.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bg_card));

        // Read on each bindCard call, so card 2's purchase follows the offer tag at selection
        // time. This check is separate from isTrialAvailable, which decides the card 2 price that
        // is shown.
        boolean hasFreeTrialKey = AppUtils.hasOfferTag(getContext(), "com.fel.one.subscription", "freetrial");

        switch (index) {
            case 1: {
                card1.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bg_card_selected));
                cardTitle.setText(getResources().getString(StringIds.continue_label));
                break;
            }

            case 2: {
                PlanBundle bundle = SubscriptionRepository.getInstance(getContext()).getProduct("com.fel.one.subscription").getPlans();
                card2.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bg_card_selected));
                // Card 2's label always comes from the trial plan, even when the tap buys the base
                // plan.
                cardTitle.setText(CommonUtils.getPurchaseLabel(getContext(), bundle.getTrialPlan()));
                break;
            }

            case 3: {
                card3.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.bg_card_selected));
                cardTitle.setText(getResources().getString(StringIds.continue_label));
                break;
            }
        }

        // The filter captures index and hasFreeTrialKey, so its purchase follows the selection and
        // offer check of this bindCard call.
        new TouchFadeListener(cardTitle, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                switch (index) {
                    case 1: {
                        PlanBundle.PriceInfo selectedPrice = SubscriptionRepository.getInstance(getContext()).getProduct("com.fel.one.subscription").getPlans().getMonthlyPlan();
                        purchasePlan(view, selectedPrice);
                        break;
                    }
                    case 2: {
                        PlanBundle bundle = SubscriptionRepository.getInstance(getContext()).getProduct("com.fel.one.subscription").getPlans();
                        purchasePlan(view, hasFreeTrialKey ? bundle.getTrialPlan() : bundle.getBasePlan());
                        break;
                    }
                    case 3: {
                        PlanGroup planGroup = SubscriptionRepository.getInstance(getContext()).getPrimaryGroup();
                        // Card 3 buys the primary group's whole bundle through purchaseBundle, not
                        // a single plan.
                        purchaseBundle(view, planGroup.getBundle());
                        break;
                    }
                }
                return false;
            }
        });
    }

    public final void goNext() {
        navigator.navigate(7);
    }

    public final void purchaseBundle(View view, PlanBundle productItem) {
        if (view != null) {
            // Half opacity marks the button as busy until either listener callback restores it.
            view.setAlpha(0.5f);
        }

        BillingManager manager = BillingManager.getInstance(getContext());
        manager.purchaseBundle(getActivity(), productItem);
        manager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                if (view != null) {
                    view.setAlpha(1.0f);
                }

                goNext();
            }

            @Override
            public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
                if (view != null) {
                    view.setAlpha(1.0f);
                }
                // Any value of b() other than 1 shows an error dialog that includes a(). A value
                // of 1 only restores the view.
                switch (billingResult.b()) {
                    case 1: {
                        // user cancelled
                        break;
                    }
                    default: {
                        // Skipped when the fragment has lost its context by the time the result
                        // arrives.
                        if (getContext() != null) {
                            ErrorDialog errorDialog = new ErrorDialog();
                            errorDialog.show(getContext(), getResources().getString(StringIds.purchase_error_title), getResources().getString(StringIds.purchase_error_message, billingResult.a()));
                        }
                    }
                }
            }
        });
    }

    /**
     * Follows the same flow as purchaseBundle, but buys a single price plan.
     */
    public final void purchasePlan(View view, PlanBundle.PriceInfo selectedPlan) {

        if (view != null) {
            view.setAlpha(0.5f);
        }

        BillingManager manager = BillingManager.getInstance(getContext());
        manager.purchase(getActivity(), selectedPlan);
        manager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                if (view != null) {
                    view.setAlpha(1.0f);
                }

                goNext();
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
                        if (getContext() != null) {
                            ErrorDialog errorDialog = new ErrorDialog();
                            errorDialog.show(getContext(), getResources().getString(StringIds.purchase_error_title), getResources().getString(StringIds.purchase_error_message, billingResult.a()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView
            (
                    LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState
            ) {
        return inflater.inflate(LayoutIds.fragment_subscription, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same screen mode as the pricing page, applied on every resume.
        AppUtils.setScreenMode(getActivity(), 4);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // Without a context nothing is bound and no listeners are attached.
        if (getContext() == null) return;

        View card1 = root.findViewById(ViewIds.card1);
        View card2 = root.findViewById(ViewIds.card2);
        View card3 = root.findViewById(ViewIds.card3);

        bindPrice(root);
        bindPlanComparison(root);
        bindTitle(root);

        View termsArea = root.findViewById(ViewIds.terms_link);
        View privacyArea = root.findViewById(ViewIds.privacy_link);

        // Card 2 starts selected, so the continue button is wired before any card is tapped.
        bindCard(root, 2);

        // The info row is hidden when the current language is not among the supported ones.
        if (!CommonUtils.isLanguageSupported(getContext(), CommonUtils.getLanguage(getContext()))) {
            root.findViewById(ViewIds.info_row).setVisibility(View.GONE);
        }

        // Card taps only change the selection, and buying starts from the continue button.
        new TouchFadeListener(card1, false).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                bindCard(root, 1);
                return false;
            }
        });
        new TouchFadeListener(card2, false).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                bindCard(root, 2);
                return false;
            }
        });
        new TouchFadeListener(card3, false).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                bindCard(root, 3);
                return false;
            }
        });

        new TouchFadeListener(termsArea, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // Starting a view intent throws when no app can handle it. The exception is
                // ignored, so the tap simply does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms")));
                } catch (Exception ignored) {

                }
                return false;
            }
        });

        new TouchFadeListener(privacyArea, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy")));
                } catch (Exception ignored) {

                }
                return false;
            }
        });
    }
}
