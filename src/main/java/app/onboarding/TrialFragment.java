/*
 * Runs the trial purchase screen of onboarding: it lists the offers of a single subscription
 * product, lets a switch choose between each product's default and alternate offer, and starts the
 * purchase of the selected offer. On every resume it refreshes the subtitle and, after 500 ms,
 * shows a loading dialog and asks the shared billing manager for products. The first non-empty
 * result fills the list and the crossed-out base price and discounted price labels. The dataLoaded
 * flag gates both this one-time fill and the continue button. Purchase success moves the navigator
 * on, and a failure other than a user cancel opens an error dialog.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import billing.Product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.media.TouchFadeListener;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import res.LayoutIds;
import app.res.ResourceIds;
import res.StringIds;
import app.res.ViewIds;

import app.store.PlanListAdapter;

public class TrialFragment extends BaseFragment {
    // UI Components
    public TextView priceView, savingsView, discountView;
    public SwitchCompat billingSwitch;
    public TextViewCustom titleView;
    public RecyclerView recyclerView;
    public TextView subtitleView;

    // Adapter / Logic
    public PlanListAdapter adapter;
    /**
     * Set from the first product result and kept afterwards; buildAdapterItems and refreshAdapter
     * read it.
     */
    public ArrayList<Product> items;
    public dialogs.LoadingDialog loadingDialog;
    public com.norvotix.utils.BillingManager billingManager;

    /**
     * Becomes true only on the UI thread after the first non-empty product list, and later loads
     * then skip rebinding.
     */
    public boolean dataLoaded = false;

    /**
     * Each product becomes a type-2 list item carrying its alternate offer when the switch is on,
     * or its default offer otherwise. It needs items and billingSwitch to be set already.
     */
    private ArrayList<pages.ListItem> buildAdapterItems() {
        ArrayList<pages.ListItem> listItems = new ArrayList<>();
        for(Product item : items) {
            listItems.add(new pages.ListItem(2, (billingSwitch.isChecked() ? item.getDetails().getAlternateOffer() : item.getDetails().getDefaultOffer())));
        }

        return listItems;
    }

    /**
     * priceView is looked up last, but the switch listener only reads it when the user toggles,
     * which happens after this method returns.
     */
    private void bindViews(View view) {
        // Subtitle
        subtitleView = view.findViewById(ViewIds.subtitle);
        updateSubtitle();

        titleView = view.findViewById(ViewIds.title);
        titleView.setText(getResources().getString(StringIds.trial_title));

        recyclerView = view.findViewById(ViewIds.plan_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Selector Switch logic
        billingSwitch = view.findViewById(ViewIds.billing_switch);

        // A toggle rebuilds the list with the other offer set and swaps the title and price label.
        // The discount price label is written only when products load, so a toggle leaves it as it
        // was.
        billingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                refreshAdapter();

                titleView.setText(getResources().getString(checked ? StringIds.trial_title_switched : StringIds.trial_title));
                priceView.setText(getResources().getString(checked ? StringIds.trial_price_label_switched : StringIds.trial_price_label));
            }
        });

        // Continue button logic
        View continueButton = view.findViewById(ViewIds.continue_button);
        new TouchFadeListener(continueButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View clickedView) {
                // Clicks before the products load are ignored; once dataLoaded is set the adapter
                // exists, because refreshAdapter built it from a non-empty list.
                if(dataLoaded) {
                    launchPurchase(adapter.getSelectedProduct());
                }

                return false;
            }
        });

        TextView offerTv = view.findViewById(ViewIds.offer_text);

        // The offer text always shows the fixed "25%" value and does not depend on the loaded
        // prices.
        offerTv.setText(getActivity().getString(StringIds.trial_offer_discount, "25%"));

        priceView = view.findViewById(ViewIds.price_text);
        savingsView = view.findViewById(ViewIds.savings_text);
        discountView = view.findViewById(ViewIds.discount_text );
    }

    private void queryProducts() {
        // The dialog is reused if an earlier query left one open, so repeated resumes do not stack
        // new dialogs.
        if(loadingDialog == null) {
            loadingDialog = new dialogs.LoadingDialog();
        }

        loadingDialog.show(getActivity());

        billingManager = com.norvotix.utils.BillingManager.getInstance(getContext());

        billingManager.setProductsListener(new com.norvotix.utils.BillingManager.ProductsListener() {
            @Override
            public void onMessage(String log) {
            }

            @Override
            public void onProductsLoaded(ArrayList<Product> products) {
                // A null or empty result, or a detached fragment, is ignored, so the loading
                // dialog stays open in that case.
                if(products != null && !products.isEmpty() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            // Only the first successful load fills the views; later loads from
                            // further resumes just close the dialog.
                            if(!dataLoaded) {
                                dataLoaded = true;

                                items = products;
                                refreshAdapter();

                                // The prices are taken from the first product only. Its base offer
                                // is shown crossed out with a strikethrough span covering the
                                // whole formatted text.
                                com.norvotix.utils.SubscriptionInfo.Offer product = products.get(0).getDetails().getBaseOffer();
                                SpannableString ss = new SpannableString(com.norvotix.utils.DisplayUtils.formatPrice(getActivity(), product.getCurrencyCode(), product.getPriceMicros()));
                                ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                savingsView.setText(ss);

                                com.norvotix.utils.SubscriptionInfo.Offer discount = null;

                                // The discounted price follows the switch state at load time,
                                // matching the offers chosen by buildAdapterItems.
                                if (billingSwitch.isChecked()) {
                                    discount = products.get(0).getDetails().getAlternateOffer();
                                } else {
                                    discount = products.get(0).getDetails().getDefaultOffer();
                                }

                                discountView.setText(com.norvotix.utils.DisplayUtils.formatPrice(getActivity(), discount.getCurrencyCode(), discount.getPriceMicros()));
                            }
                        }
                    });
                }
            }
        });

        // Only one product id is requested, so the list normally holds the offers of that single
        // product.
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("com.fel.one.subscription");

        billingManager.queryProducts(productIds, 0);
    }

    /**
     * The listener is set right after the purchase starts and replaces any earlier one, so only
     * the latest purchase flow gets these callbacks.
     */
    private void launchPurchase(com.norvotix.utils.SubscriptionInfo.Offer product) {
        billingManager.launchPurchase(getActivity(), product);

        billingManager.setPurchaseListener(new com.norvotix.utils.BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                // Success
                navigator.navigate(7);
            }

            @Override
            public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
                // No dialog appears when the user cancels or the fragment has no context; other
                // failures show the billing result's debug message.
                if(getContext() != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    dialogs.MessageDialog alert = new dialogs.MessageDialog();
                    alert.show(getContext(), getResources().getString(StringIds.purchase_error_title), getResources().getString(StringIds.purchase_error_message, billingResult.getDebugMessage()));
                }
            }
        });
    }

    /**
     * Builds a new adapter each time so it picks up the current switch state. It keeps the old
     * selected position, or starts at 0 on the first build.
     */
    private void refreshAdapter() {
        if(items != null && !items.isEmpty()) {
            ArrayList<pages.ListItem> listItems = buildAdapterItems();

            int currentSelectedPosition = (adapter != null ? adapter.getSelectedPosition() : 0);
            adapter = new PlanListAdapter(getActivity(), listItems, billingSwitch.isChecked(), currentSelectedPosition, null);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Also called from onResume, so the subtitle follows a selection that changed while the screen
     * was away.
     */
    private void updateSubtitle() {
        if(subtitleView != null){
            subtitleView.setText(com.norvotix.utils.DisplayUtils.getSelectionTitle(getActivity(), com.norvotix.utils.DisplayUtils.getCurrentSelection(getActivity())));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_trial, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSubtitle();

        // The Handler has no explicit looper, so it posts to the calling thread's looper, and the
        // query starts 500 ms after each resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryProducts();
            }
        }, 500);

        // Records this screen as number 4 each time it becomes visible.
        AppPreferences.setLastOnboardingScreenOpened(getActivity(), 4);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    /**
     * Builds an enabled onboarding item from fixed key, resource and numeric values and hands it
     * to the navigator.
     */
    @Override
    public void showTrialOffer() {
        OnboardingItem m = new OnboardingItem("onboard_trial", ResourceIds.onboard_trial, 180, null, null);
        m.setEnabled(true);
        navigator.show(m);
    }
}
