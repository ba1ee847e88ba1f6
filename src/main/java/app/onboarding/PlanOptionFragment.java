/*
 * Shows one subscription plan option, picking its layout and price texts from an integer plan type
 * that newInstance stores in the fragment arguments. onCreateView reads that type into planType
 * and inflates a matching layout, then onViewCreated keeps the root view and calls bindPrices,
 * which fills the views from the Product passed through setData. The host must call setData before
 * the view is created, because bindPrices reads product and products directly. updateChecked lets
 * the host mark this option's radio button once the views exist.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import billing.Product;

import com.norvotix.utils.DisplayUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import misc.PlanInfoHelper;

import res.LayoutIds;
import res.StringIds;
import app.res.ViewIds;

public class PlanOptionFragment extends Fragment {
    /**
     * Stays 0 when there are no arguments, so bindPrices then runs the type-0 branch against the
     * default layout.
     */
    public int planType = 0;
    public Product product;
    public ArrayList<Product> products;
    /**
     * Null until bindPrices runs, so updateChecked calls made before the view exists change
     * nothing.
     */
    public RadioButton radioButton;
    public View rootView;

    /**
     * The index saved under "arg_1" is read back in onCreateView; it decides both the layout and
     * the branch taken in bindPrices.
     */
    public static PlanOptionFragment newInstance(int planIndex) {
        PlanOptionFragment fragment = new PlanOptionFragment();

        Bundle args = new Bundle();
        args.putInt("arg_1", planIndex);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checks the button only when the given type equals this fragment's planType, so a host can
     * pass the same selected type to every option.
     */
    public void updateChecked(int type) {
        if (radioButton != null) radioButton.setChecked(planType == type);
    }

    public void setData(Product product, ArrayList<Product> products) {
        this.product = product;
        this.products = products;
    }

    /**
     * Each branch reads only the offers its layout shows. Any failure here, such as product still
     * being null, is caught in onViewCreated and leaves the remaining views unfilled.
     */
    private void bindPrices() {
        radioButton = rootView.findViewById(ViewIds.plan_radio);

        TextViewCustom period = rootView.findViewById(ViewIds.plan_period);
        period.setText("/" + getActivity().getResources().getString(StringIds.plan_period_unit));

        TextView savings = rootView.findViewById(ViewIds.plan_price);

        // There is no default branch, so a type other than 0 to 3 binds only the radio button and
        // the period text.
        switch (planType) {
            case 0:
                savings.setText(DisplayUtils.formatPricePerPeriod(getActivity(), product.getDetails().getAnnualOffer().getCurrencyCode(), product.getDetails().getAnnualOffer().getPriceMicros(), product.getDetails().getAnnualOffer().getBillingPeriod()));
                TextView discount = rootView.findViewById(ViewIds.save_percent);

                // -1 marks "no discount computed", and the label is only filled when the try block
                // completes.
                int percent = -1;

                // Saved percentage, rounded to a multiple of 5
                try {
                    // 12L keeps the monthly-times-twelve product in long arithmetic before it
                    // becomes a float amount in currency units.
                    float annualPrice = product.getDetails().getMonthlyOffer().getPriceMicros() * 12L / 1000000f;
                    // Example: monthly 10,000,000 micros gives 120.0 a year; an annual offer of
                    // 84,000,000 micros gives 84.0, and 84/120*100/5 = 14, rounded to 14, times 5
                    // is 70, so percent = 30.
                    percent = 100 - Math.round(((product.getDetails().getAnnualOffer().getPriceMicros() / 1000000f) / annualPrice) * 100f / 5) * 5;
                } catch (Exception e) {
                }

                if(percent != -1) {
                    discount.setText(getActivity().getResources().getString(StringIds.save_percent_format, percent + "%"));
                }

                TextViewCustom finalPrice = rootView.findViewById(ViewIds.final_price);

                // post queues the text update on the view's message queue, so product is read
                // again when the runnable runs on the UI thread.
                finalPrice.post(new Runnable() {
                    @Override
                    public void run() {
                        finalPrice.setText(DisplayUtils.formatPrice(getActivity(), product.getDetails().getAnnualOffer().getCurrencyCode(), product.getDetails().getAnnualOffer().getPriceMicros()));
                    }
                });

                break;
            case 1:
                // Type 1 shows the same annual per-period price as type 0 but fills the other
                // views differently.
                savings.setText(DisplayUtils.formatPricePerPeriod(getActivity(), product.getDetails().getAnnualOffer().getCurrencyCode(), product.getDetails().getAnnualOffer().getPriceMicros(), product.getDetails().getAnnualOffer().getBillingPeriod()));

                TextViewCustom savePercentText2 = rootView.findViewById(ViewIds.save_percent);

                savePercentText2.post(new Runnable() {
                    @Override
                    public void run() {
                        savePercentText2.setTextHtml(getActivity().getResources().getString(StringIds.plan_info_html, String.valueOf((new PlanInfoHelper()).getCount(getActivity()))));
                    }
                });


                TextViewCustom finalPrice1 = rootView.findViewById(ViewIds.final_price);

                finalPrice1.post(new Runnable() {
                    @Override
                    public void run() {
                        finalPrice1.setText(DisplayUtils.formatPrice(getActivity(), product.getDetails().getAnnualOffer().getCurrencyCode(), product.getDetails().getAnnualOffer().getPriceMicros()));
                    }
                });

                // Reset so a failed calculation below still leaves the discount label unset.
                percent = -1;

                try {
                    float currentMonthlyPrice = 0;

                    // When several products match the id, the last one wins; with no match
                    // currentMonthlyPrice stays 0.
                    for(Product p : products) {
                        if(p.getProductId().equalsIgnoreCase("com.fel.one.subscription")) {
                            currentMonthlyPrice = p.getDetails().getMonthlyOffer().getPriceMicros() / 1000000f * 72;
                        }
                    }

                    float currentPrice = product.getDetails().getBaseOffer().getPriceMicros() / 1000000f;
                    // Example: a monthly offer of 5,000,000 micros gives 5 * 72 = 360; a base
                    // offer of 180,000,000 micros gives 180, and 180/360*100/5 = 10, so percent =
                    // 100 - 50 = 50.
                    percent = 100 - Math.round(((currentPrice / currentMonthlyPrice) * 100f / 5)) * 5;
                } catch (Exception e) {
                }

                if(percent != -1) {
                    // Points the local savings variable at a different view, so the per-period
                    // price written above stays as it is.
                    savings = rootView.findViewById(ViewIds.discount_percent);
                    savings.setText(getActivity().getResources().getString(StringIds.save_percent_format, percent + "%"));
                }
                break;
            case 2:
                ((TextViewCustom)rootView.findViewById(ViewIds.plan_duration)).setText("1");
                ((TextViewCustom)rootView.findViewById(ViewIds.plan_duration_unit)).setText(getActivity().getResources().getString(StringIds.plan_period_unit));
                // Type 2 shows the plain monthly price with a duration of "1", while type 3 below
                // shows the half-year offer with "6".
                savings.setText(DisplayUtils.formatPrice(getActivity(), product.getDetails().getMonthlyOffer().getCurrencyCode(), product.getDetails().getMonthlyOffer().getPriceMicros()));

                TextViewCustom finalTitle = rootView.findViewById(ViewIds.final_price);
                finalTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        finalTitle.setText(DisplayUtils.formatPrice(getActivity(), product.getDetails().getMonthlyOffer().getCurrencyCode(), product.getDetails().getMonthlyOffer().getPriceMicros()));
                    }
                });
                break;
            case 3:
                ((TextViewCustom)rootView.findViewById(ViewIds.plan_duration)).setText("6");
                savings.setText(DisplayUtils.formatPricePerPeriod(getActivity(), product.getDetails().getHalfYearOffer().getCurrencyCode(), product.getDetails().getHalfYearOffer().getPriceMicros(), product.getDetails().getHalfYearOffer().getBillingPeriod()));

                TextViewCustom finalTitle2 = rootView.findViewById(ViewIds.final_price);
                finalTitle2.post(new Runnable() {
                    @Override
                    public void run() {
                        finalTitle2.setText(DisplayUtils.formatPrice(getActivity(), product.getDetails().getHalfYearOffer().getCurrencyCode(), product.getDetails().getHalfYearOffer().getPriceMicros()));
                    }
                });
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Plan types other than 0 to 3, and a missing arguments bundle, keep this default layout.
        int layoutId = LayoutIds.plan_option_default;

        Bundle args = getArguments();

        if (args != null) {
            planType = args.getInt("arg_1");

            switch (planType) {
                case 0:
                    layoutId = LayoutIds.plan_option_saving;
                    break;
                case 1:
                    layoutId = LayoutIds.plan_option_info;
                    break;
                case 2:
                case 3:
                    layoutId = LayoutIds.plan_option_duration;
                    break;
            }
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored before bindPrices, which looks up every view through rootView.
        rootView = view;

        // Exceptions from binding are dropped, so a bad product leaves the option partly filled
        // rather than crashing.
        try {
            bindPrices();
        } catch (Exception e) {
        }
    }
}
