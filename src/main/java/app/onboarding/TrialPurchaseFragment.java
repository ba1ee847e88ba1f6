/*
 * Runs the trial purchase page of onboarding. On each resume it refreshes the plan label and,
 * after a 500 ms delay, shows a loader and queries the BillingManager for two subscription
 * products. The first non-empty result picks the single and family products in that order, builds
 * the plan list and reveals the purchase button. The family switch chooses between trial and
 * regular prices and rebuilds the list. The purchase button opens a PurchaseHelper sheet, while
 * the swipe control buys the adapter's selected plan directly, and both routes go through
 * purchase.
 */
package app.onboarding;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import base.PlanItem;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.DisplayUtils;
import com.norvotix.utils.ProductPrice;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import dialogs.DialogHelper;
import dialogs.Loader;
import dialogs.PurchaseHelper;
import app.media.TouchFadeListener;
import products.Product;
import res.R;
import app.store.PlanListAdapter;

public class TrialPurchaseFragment extends BaseFragment {

    /**
     * Products picked from the billing result, single subscription first and family second; it
     * stays null until products arrive, and refreshList and createItems depend on it.
     */
    public ArrayList selectedProducts;
    /**
     * Set once, on the UI thread, when the first non-empty product list arrives, so the queries
     * made on later resumes don't rebuild the selection; the swipe control also checks it before
     * buying.
     */
    public boolean productsLoaded = false;
    public TextViewCustom priceText;
    public BillingManager billingManager;
    public TextView purchaseButton;
    public RecyclerView recyclerView;
    public SwitchCompat familySwitch;
    public PlanListAdapter adapter;
    public TextView planText;
    /**
     * Checked by purchase before it launches a flow, and cleared by both purchase callbacks.
     */
    public boolean purchaseInProgress = false;
    /**
     * Created anew on each tap of the purchase button; a successful purchase dismisses it.
     */
    public PurchaseHelper purchaseHelper;
    /**
     * Kept so the product callback can dismiss it; it is set to null afterwards so the next
     * loadProducts creates a fresh one.
     */
    public Loader loader;
    public TextView footerText;

    private void initViews(View v) {
        planText = v.findViewById(R.id.tvTrialPurchasePlan);
        updatePlanText();

        priceText = v.findViewById(R.id.tvTrialPurchaseText);
        priceText.setText(getResources().getString(R.string.trial_purchase_text));

        purchaseButton = v.findViewById(R.id.tvPurchaseTitle);
        // The button stays hidden and unclickable until loadProducts has filled selectedProducts,
        // so the helper is not opened with a null product list.
        purchaseButton.setVisibility(View.INVISIBLE);
        purchaseButton.setClickable(false);
        new TouchFadeListener(purchaseButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // The sheet gets the single and family products and reports back through the three
                // callbacks below.
                purchaseHelper = new PurchaseHelper(getActivity(), selectedProducts, new PurchaseHelper.Callback() {
                    @Override
                    public void onDismiss() {
                        purchaseButton.setText(getResources().getString(R.string.free_trial_btn));
                    }

                    @Override
                    public void onPlanSelected(ProductPrice.PriceOption price, boolean isFamilyShare) {
                        // The free text appears only for a family plan with a 12-month period; a
                        // family plan with a 1-month period, or any single plan, gets the standard
                        // text.
                        priceText.setText(getResources().getString(isFamilyShare && price.getPeriodMonths() == 12 ? R.string.trial_purchase_text_free : R.string.trial_purchase_text));
                        // If this changes the switch state, the switch listener below runs,
                        // rebuilds the list and sets priceText again based only on the switch,
                        // which replaces the 12-month choice made just above.
                        familySwitch.setChecked(isFamilyShare);
                    }

                    @Override
                    public void onPurchase(ProductPrice.PriceOption price) {
                        purchase(price);
                    }
                });
                // The sheet opens with the family option matching the current switch; the button
                // then shows the dismiss label, and onDismiss puts the free-trial label back.
                purchaseHelper.show(true, familySwitch.isChecked());

                purchaseButton.setText(getResources().getString(R.string.purchase_dismiss_text));
                return false;
            }
        });


        recyclerView = v.findViewById(R.id.lvTrialPurchase);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        familySwitch = v.findViewById(R.id.scTrialPurchaseSwitch);
        // The listener reads footerText, which is only found at the end of initViews; it works
        // because the listener fires only on later switch changes.
        familySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Rebuilding the list makes createItems move every row between trial and regular
                // prices.
                refreshList();
                priceText.setText(getResources().getString(isChecked ? R.string.trial_purchase_text_free : R.string.trial_purchase_text));
                footerText.setText(getResources().getString(isChecked ? R.string.free_trial_text_bottom : R.string.free_trial_text_bottom_short));
            }
        });

        View swipeButton = v.findViewById(R.id.clTrialPurchaseSwipeActive);
        new TouchFadeListener(swipeButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // Before products load there is no adapter, so taps here do nothing.
                if (productsLoaded) {
                    purchase(adapter.getSelectedProduct());
                }
                return false;
            }
        });

        footerText = v.findViewById(R.id.tvTrialPurchaseFooter);
    }

    private void loadProducts() {
        // A loader that an earlier call never dismissed is reused and shown again.
        if (loader == null) {
            loader = new Loader();
        }
        loader.show(getActivity());

        billingManager = BillingManager.getInstance(getContext());
        billingManager.setProductListener(new BillingManager.ProductListener() {
            @Override
            public void onError(String s) {

            }

            @Override
            public void onProductsLoaded(ArrayList products) {
                // Null or empty results are ignored, and the loader stays on screen.
                if (products != null && products.size() > 0) {
                    // The result is dropped if the fragment is no longer attached; runOnUiThread
                    // moves the view updates onto the main thread, whichever thread delivered the
                    // result.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loader != null) {
                                    loader.dismiss();
                                    loader = null;
                                }

                                // Later resumes query again, but only the first successful result
                                // builds the selection; the loader is still dismissed each time.
                                if (!productsLoaded) {
                                    productsLoaded = true;

                                    selectedProducts = new ArrayList();

                                    // The single subscription goes first, the family plan second
                                    for (Product pr : (ArrayList<Product>) products) {
                                        if (pr.getId().equalsIgnoreCase("com.fel.one.subscription")) {
                                            selectedProducts.add(pr);
                                            break;
                                        }
                                    }

                                    // Each loop takes at most the first match, so a missing
                                    // product is simply left out: if only the family id comes
                                    // back, the list has a single family row.
                                    for (Product pr : (ArrayList<Product>) products) {
                                        if (pr.getId().equalsIgnoreCase("com.fel.one.family")) {
                                            selectedProducts.add(pr);
                                            break;
                                        }
                                    }

                                    refreshList();

                                    purchaseButton.setVisibility(View.VISIBLE);
                                    purchaseButton.setClickable(true);
                                }
                            }
                        });
                    }
                }
            }
        });

        // The query asks for exactly the two ids that the selection loops look for.
        ArrayList ids = new ArrayList();
        ids.add("com.fel.one.subscription");
        ids.add("com.fel.one.family");

        billingManager.queryProducts(ids, 0);
    }
    public final void purchase(ProductPrice.PriceOption priceOption) {
        // The flow is launched and the listener registered only while no purchase is marked in
        // progress.
        if (!purchaseInProgress) {
            billingManager.launchPurchase(getActivity(), priceOption);
            billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(Purchase purchase) {
                    purchaseInProgress = false;
                    if (purchaseHelper != null) {
                        purchaseHelper.dismiss();
                    }
                    // A successful purchase closes the plan sheet, if one was opened, and moves
                    // onboarding to page 7, the same page the trial onboarding page opens.
                    listener.openPage(7);
                }

                @Override
                public void onPurchaseFailed(BillingResult billingResult) {
                    purchaseInProgress = false;

                    // Response code 1 means the user cancelled, which needs no message
                    if (getContext() != null && billingResult.getResponseCode() != 1) {
                        DialogHelper dh = new DialogHelper();
                        dh.show(getContext(), getResources().getString(R.string.purchase_error_title), getResources().getString(R.string.purchase_error_msg, billingResult.getDebugMessage()));
                    }
                }
            });
        }
    }
    public final void refreshList() {
        // Does nothing until products are loaded, so switch toggles made earlier change only the
        // texts.
        if (selectedProducts != null && !selectedProducts.isEmpty()) {
            ArrayList data = createItems();

            // The row selected in the previous adapter carries over to the new one, and the first
            // build starts at row 0; for example, with the family row selected (position 1),
            // toggling the switch keeps that row selected in the rebuilt list.
            int position = adapter != null ? adapter.getSelectedPosition() : 0;
            // A new adapter replaces the old one on every refresh, and the current switch state is
            // passed in with the rows.
            adapter = new PlanListAdapter(getActivity(), data, familySwitch.isChecked(), position, null);
            recyclerView.setAdapter(adapter);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.apt_trial_purchase_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        updatePlanText();

        // A Handler made with no arguments posts to the looper of the thread that creates it, here
        // the main thread, so loadProducts runs there 500 ms after every resume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProducts();
            }
        }, 500);

        AppPreferences.setLastOnboardingScreenOpened(getActivity(), 4);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public final ArrayList createItems() {
        ArrayList data = new ArrayList();

        for (Product product : (ArrayList<Product>) selectedProducts) {
            // Type 1 marks the family product and 0 any other, and rows keep the order of
            // selectedProducts.
            int type = product.getId().equalsIgnoreCase("com.fel.one.family") ? 1 : 0;

            ProductPrice priceObj = product.getPrice();

            ProductPrice.PriceOption price;

            // With the switch on, every row uses its product's trial price option, otherwise its
            // regular one; for example, both products with the switch off give the rows (0,
            // regular single) and (1, regular family).
            if (familySwitch.isChecked()) {
                price = priceObj.getTrialOption();
            } else {
                price = priceObj.getRegularOption();
            }

            data.add(new PlanItem(type, price));
        }

        return data;
    }
    private void updatePlanText() {
        // Guards calls made before initViews has found the label.
        if (planText != null) {
            // Shows the display name for whatever id DisplayUtils reports as selected, and it is
            // refreshed on every resume.
            planText.setText(DisplayUtils.getDisplayName(getActivity(), DisplayUtils.getSelectedId(getActivity())));
        }
    }

    @Override
    public void showTrialOffer() {
        OnboardingItem microEvent = new OnboardingItem("onboard_trial", R.drawable.onboard_trial_image, 180, null, null);
        // Unlike on the trial onboarding page, this message has its button hidden and no button
        // listener.
        microEvent.setButtonHidden(true);
        listener.showMessage(microEvent);
    }

}
