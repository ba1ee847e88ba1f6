/*
 * Shows the paywall price for the subscription product and starts its purchase. The first onResume
 * asks the shared billing manager for the product. Its callback moves onto the UI thread, picks a
 * base plan and a selected plan, and calls bindPrices on the view stored by onViewCreated.
 * bindPrices fills in the struck-through base price, the selected price, period, discount and plan
 * info, and wires the start button and start area to startPurchase, whose result goes to a
 * PurchaseCallback.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.media.TouchFadeListener;
import res.LayoutIds;
import app.res.ResourceIds;
import res.StringIds;
import app.res.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.CommonUtils;
import com.norvotix.utils.PlanBundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import billing.ProductItem;

public class PricingFragment extends BaseFragment {

    /**
     * Price shown struck through; it is also the reference for the discount and the second monthly
     * price.
     */
    public PlanBundle.PriceInfo basePlan;
    /**
     * The plan that startPurchase buys. PurchaseCallback reads it again to decide whether a trial
     * was bought.
     */
    public PlanBundle.PriceInfo selectedPlan;
    /**
     * Kept so the asynchronous product callback has a view to bind into.
     */
    public View rootView;
    /**
     * Month count of the trial variant plan, passed when formatting both monthly prices.
     */
    public int priceCount;

    /**
     * Makes the product query run once per fragment instance rather than on every resume.
     */
    public boolean trialStarted = false;


    @Override
    public View onCreateView
            (
                    LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState
            ) {
        return inflater.inflate(LayoutIds.fragment_pricing, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!trialStarted) {
            loadProducts();

            trialStarted = true;
        }
        // Applied on every resume, unlike the query above.
        AppUtils.setScreenMode(getActivity(), 4);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View b1, Bundle savedInstanceState) {
        super.onViewCreated(b1, savedInstanceState);
        rootView = b1;

        // Both trial views are optional in the layout and are hidden when present.
        View trialBadge = b1.findViewById(ViewIds.trial_badge);
        if (trialBadge != null) {
            trialBadge.setVisibility(View.GONE);
        }

        View trialBanner = b1.findViewById(ViewIds.trial_banner);
        if (trialBanner != null) {
            trialBanner.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindPrices(View view) {
        if (getActivity() == null) return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        TextView price_text = view.findViewById(ViewIds.stats_text);
        // The figure is grouped by the default locale, for example 6,000 in an English locale.
        price_text.setText(getString(StringIds.stats_format, NumberFormat.getInstance().format(6000)));
        TextView originalPriceText = view.findViewById(ViewIds.original_price);

        SpannableString original = null;
        // Any exception while building the base price leaves original null, so the struck-through
        // view keeps its layout text.
        try {
            original = new SpannableString(CommonUtils.formatPriceWithPeriod(getActivity(), this.basePlan.getCurrencyCode(), this.basePlan.getPriceMicros(), 1));
            original.setSpan(new StrikethroughSpan(), 0, original.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {
        }
        if (original != null) {
            originalPriceText.setText(original);
        }
        TextView priceText = view.findViewById(ViewIds.price_text);
        priceText.setText(this.selectedPlan.getFormattedPrice());
        TextView perMonthText = view.findViewById(ViewIds.period_text);

        // Six-month plans get their own period string, and every other length uses the default
        // one.
        String period_text = "/" + getResources().getString(this.selectedPlan.getPeriodMonths() == 6 ? StringIds.period_six_months : StringIds.period_default);
        perMonthText.setText(period_text);
        String discount_text;

        TextView discountText = view.findViewById(ViewIds.discount_text);
        int discount = CommonUtils.getDiscount(getContext(), this.basePlan, this.selectedPlan);
        // At zero or less the discount view keeps its layout text, yet the plan view below is
        // still logged with that discount.
        if (discount > 0) {
            discount_text = "-" + (discount) + "%";
            discountText.setText(discount_text);
        }
        AppUtils.logPlanView(getContext(), this.selectedPlan.getProductId(), CommonUtils.getCurrentDate(), this.selectedPlan.getOfferId(), discount);

        TextView planInfoText = view.findViewById(ViewIds.plan_info);
        // The info template is chosen by the billing period code, compared case-insensitively, and
        // both prices are spread over priceCount months.
        planInfoText.setText(getResources().getString(this.selectedPlan.getBillingPeriod().equalsIgnoreCase("p6m") ? StringIds.plan_info_six_months : StringIds.plan_info_default, CommonUtils.formatMonthlyPrice(getActivity(), this.selectedPlan.getCurrencyCode(), this.selectedPlan.getPriceMicros(), priceCount), CommonUtils.formatMonthlyPrice(getActivity(), this.basePlan.getCurrencyCode(), this.basePlan.getPriceMicros(), priceCount)));

        TouchFadeListener.TouchFilter callback = this::startPurchase;

        TextView startButton = view.findViewById(ViewIds.start_button);
        startButton.setText(CommonUtils.getPurchaseLabel(getContext(), this.selectedPlan));

        // Button and surrounding area share one handler, so a tap on either starts the same
        // purchase.
        new TouchFadeListener(startButton, true).setClickFilter(callback);
        new TouchFadeListener(view.findViewById(ViewIds.start_area), true).setClickFilter(callback);

    }

    private void loadProducts() {
        BillingManager manager = BillingManager.getInstance(getActivity());
        manager.setProductListener(new BillingManager.ProductListener() {
            @Override
            public void onProductsLoaded(ArrayList products) {

                // Drops the result if the fragment has lost its activity or the activity is
                // finishing, since the UI thread hop needs the activity.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                getActivity().runOnUiThread(() -> deliverProducts(products));
            }

            @Override
            public void onProductsError(String errorMessage) {

            }

            private void deliverProducts(ArrayList products) {
                // Only the first product is read, matching the single SKU queried below.
                ProductItem first = (ProductItem) products.get(0);
                basePlan = first.getPlans().getBasePlan();
                String selectedPlanKey = AppUtils.getTrialVariant(getActivity());
                // The stored variant key picks between the trial and standard variant plans.
                selectedPlan = selectedPlanKey.equalsIgnoreCase("m12d30") ? first.getPlans().getTrialVariantPlan() : first.getPlans().getStandardVariantPlan();
                priceCount = first.getPlans().getTrialVariantPlan().getPeriodMonths();

                bindPrices(rootView);
            }

        });
        manager.queryProducts(new ArrayList<>(Collections.singleton("com.fel.one.subscription")), 0);
    }

    @Override
    public void showPageMessage() {
        OnboardingItem message = new OnboardingItem("onboard_trial", ResourceIds.ic_trial_alt, 180, null, null);
        message.setTrialStyle(true);
        navigator.showMessage(message);
    }

    public final void goNext() {
        navigator.navigate(7);
    }

    public final boolean startPurchase(View view) {
        if (view != null) {
            // Returns the tapped view to full opacity, and PurchaseCallback does the same on
            // either outcome.
            view.setAlpha(1f);
        }
        BillingManager manager = BillingManager.getInstance(getContext());
        manager.purchase(getActivity(), this.selectedPlan);
        manager.setPurchaseListener(new PurchaseCallback(this, view));
        return false;
    }
}
