/*
 * Renders one plan card in the plan pager, chosen by the mode passed to newInstance. onCreateView
 * picks a layout for the mode. populateViews then fills price, period, total and savings text from
 * the Slot set through setProducts. Modes 0 and 1 show yearly free-trial pricing with a rounded
 * savings percentage. Mode 2 shows the monthly price and mode 3 the six-month price. The adapter
 * must call setProducts before the view is created, and it calls updateSelection later to check
 * the card's radio button.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.media.RemoteConfigReader;
import app.model.Slot;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class PlanPageFragment extends Fragment {

    public View rootView;
    /**
     * Read from the arguments in onCreateView; values 0 to 3 pick a card type, and any other value
     * keeps the default layout with no fields filled.
     */
    public int mode;

    /**
     * The full product list, used only by mode 1 to find the single plan's monthly price.
     */
    public ArrayList products;

    public RadioButton selectedRadio;

    public Slot product;

    public static PlanPageFragment newInstance(int pageMode) {
        PlanPageFragment fragment = new PlanPageFragment();
        Bundle args = new Bundle();
        args.putInt("arg_1", pageMode);
        fragment.setArguments(args);
        return fragment;
    }

    public void updateSelection(int selectedMode) {
        if (selectedRadio != null) {
            // Checks this card's radio only when the selected mode equals its own; every other
            // card is unchecked.
            selectedRadio.setChecked(mode == selectedMode);
        }
    }

    public void setProducts(Slot product, ArrayList products) {
        this.product = product;
        this.products = products;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used when there are no arguments or the mode is outside 0 to 3.
        int layoutResId = ResourceIdsPrimary.planPageDefault;
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("arg_1");
            switch (mode) {
                case 1: {
                    layoutResId = ResourceIdsPrimary.planPageFamily;
                    break;
                }
                case 0: {
                    layoutResId = ResourceIdsPrimary.planPageYearly;
                    break;
                }
                case 3:
                case 2: {
                    layoutResId = ResourceIdsPrimary.planPageBasic;
                    break;
                }
            }
        }

        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        try {
            // Any exception while filling views is caught, so a missing product or offer leaves
            // the card partly filled.
            populateViews();
        } catch (Exception ex) {
        }
    }

    private void populateViews() {
        selectedRadio = rootView.findViewById(ResourceIds.planRadio);

        TextViewCustom frequency = rootView.findViewById(ResourceIds.planPeriod);
        // Yields "/" followed by the period-unit string, shown after the per-month price.
        frequency.setText("/" + getActivity().getResources().getString(StringIds.pricePeriodUnit));

        TextView price = rootView.findViewById(ResourceIds.planPrice);

        // Each case reads a different offer of the same product: yearly free trial for 0 and 1,
        // monthly for 2, semi-annual for 3.
        switch (mode) {
            case 0:
                price.setText(AppUtils.getPricePerMonth(getActivity(), product.getState().getYearlyFreeTrial().getPriceCurrencyCode(), product.getState().getYearlyFreeTrial().getPriceAmountMicros(), product.getState().getYearlyFreeTrial().getMonths()));

                TextView save = rootView.findViewById(ResourceIds.planNote);
                // Stays -1 when the calculation throws, and then the savings text is left unset.
                int savingsPercent = -1;
                try {
                    // yearly price against twelve monthly payments, rounded to steps of 5%
                    float yearly = (float) (12 * product.getState().getMonthly().getPriceAmountMicros()) / 1000000;
                    float yearlyPayment = (float) product.getState().getYearlyFreeTrial().getPriceAmountMicros() / 1000000;
                    float economy = yearlyPayment / yearly;
                    // Example: monthly 10,000,000 micros gives yearly 120.0; a yearly payment of
                    // 84.0 gives economy 0.7, then 70 / 5 = 14, 14 * 5 = 70, so savings are 30%.
                    // An economy of 0.733 rounds 14.66 to 15, giving 75 and 25%.
                    savingsPercent = 100 - Math.round((economy * 100) / 5) * 5;
                } catch (Exception ex) {

                }
                if (savingsPercent != -1) {
                    save.setText(getActivity().getResources().getString(StringIds.savingsFormat, savingsPercent + "%"));
                }

                TextViewCustom total = rootView.findViewById(ResourceIds.planTotal);
                // Posted to the view's message queue, so the total is set after the current layout
                // pass.
                total.post(new Runnable() {
                    @Override
                    public void run() {
                        total.setText(AppUtils.getPriceTotal(getActivity(), product.getState().getYearlyFreeTrial().getPriceCurrencyCode(), product.getState().getYearlyFreeTrial().getPriceAmountMicros()));
                    }
                });
                break;
            case 1:
                price.setText(AppUtils.getPricePerMonth(getActivity(), product.getState().getYearlyFreeTrial().getPriceCurrencyCode(), product.getState().getYearlyFreeTrial().getPriceAmountMicros(), product.getState().getYearlyFreeTrial().getMonths()));

                TextViewCustom familyPlan = rootView.findViewById(ResourceIds.planNote);
                familyPlan.post(new Runnable() {
                    @Override
                    public void run() {
                        // The member count comes from RemoteConfigReader and fills the
                        // familyPlanMembers string as HTML.
                        familyPlan.setTextHtml(getActivity().getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyPlanSize(getActivity()))));
                    }
                });

                TextViewCustom totalF = rootView.findViewById(ResourceIds.planTotal);
                totalF.post(new Runnable() {
                    @Override
                    public void run() {
                        totalF.setText(AppUtils.getPriceTotal(getActivity(), product.getState().getYearlyFreeTrial().getPriceCurrencyCode(), product.getState().getYearlyFreeTrial().getPriceAmountMicros()));
                    }
                });

                TextView saveF = rootView.findViewById(ResourceIds.planSavings);
                int savingsPercentF = -1;
                try {
                    float yearly = (float) product.getState().getYearlyFreeTrial().getPriceAmountMicros() / 1000000;

                    float monthlyPayment = 0;
                    // No break, so if several products share the subscription key the last one
                    // sets the monthly price; with none, it stays 0.
                    for (Object item : products) {
                        Slot s = (Slot) item;
                        if (s.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                            monthlyPayment = (float) s.getState().getMonthly().getPriceAmountMicros() / 1000000;
                        }
                    }
                    // compared with 72 monthly payments of the single plan
                    float monthly = monthlyPayment * 72;

                    float economy = yearly / monthly;

                    // Example: a yearly family price of 60.0 against a monthly price of 10.0 gives
                    // 60 / 720 ≈ 0.0833, then 8.33 / 5 rounds to 2, times 5 is 10, so savings are
                    // 90%.
                    savingsPercentF = 100 - Math.round((economy * 100) / 5) * 5;
                } catch (Exception ex) {

                }
                if (savingsPercentF != -1) {
                    saveF.setText(getActivity().getResources().getString(StringIds.savingsFormat, savingsPercentF + "%"));
                }
                break;
            case 2:
                // This card shows a duration of 1 period unit and uses the monthly total as both
                // its price and its total.
                TextViewCustom totalM = rootView.findViewById(ResourceIds.planTotal);
                ((TextViewCustom) rootView.findViewById(ResourceIds.planDuration)).setText("1");
                ((TextViewCustom) rootView.findViewById(ResourceIds.planDurationUnit)).setText(getActivity().getResources().getString(StringIds.pricePeriodUnit));
                price.setText(AppUtils.getPriceTotal(getActivity(), product.getState().getMonthly().getPriceCurrencyCode(), product.getState().getMonthly().getPriceAmountMicros()));

                totalM.post(new Runnable() {
                    @Override
                    public void run() {
                        totalM.setText(AppUtils.getPriceTotal(getActivity(), product.getState().getMonthly().getPriceCurrencyCode(), product.getState().getMonthly().getPriceAmountMicros()));
                    }
                });
                break;
            case 3:
                // Shows a duration of 6, a per-month price from the semi-annual offer and the full
                // semi-annual amount as the total.
                TextViewCustom totalS = rootView.findViewById(ResourceIds.planTotal);
                ((TextViewCustom) rootView.findViewById(ResourceIds.planDuration)).setText("6");
                price.setText(AppUtils.getPricePerMonth(getActivity(), product.getState().getSemiAnnual().getPriceCurrencyCode(), product.getState().getSemiAnnual().getPriceAmountMicros(), product.getState().getSemiAnnual().getMonths()));

                totalS.post(new Runnable() {
                    @Override
                    public void run() {
                        totalS.setText(AppUtils.getPriceTotal(getActivity(), product.getState().getSemiAnnual().getPriceCurrencyCode(), product.getState().getSemiAnnual().getPriceAmountMicros()));
                    }
                });
                break;
        }
    }
}
