/*
 * Sells a subscription. After the views are bound, it asks the billing manager half a second later
 * for the subscription's products, then fills a list of offers, a struck-through yearly price and
 * the price for the current trial setting. The productsLoaded flag ties these together: it stays
 * false until the first non-empty product list arrives, and until then the trial switch is
 * disabled, its listener does nothing and the buy tap is ignored. Toggling the trial switch
 * rebuilds the offer adapter and the texts. A successful purchase moves the pager to position 7 or
 * 13 by layout type, and failures other than a user cancel show a dialog.
 */
package onboarding;

import onboarding.BaseFragment;
import items.ListItem;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;

import app.R;
import app.model.Slot;
import app.media.TouchFadeListener;

import dialogs.MessageDialog;

import adapters.PurchaseAdapter;

import java.util.ArrayList;

public class SubscriptionFragment extends BaseFragment {


    public TextViewCustom priceText;
    public BillingManager billingManager;
    /**
     * Holds the slots delivered by the billing callback; it stays null until the first non-empty
     * list arrives, which rebuildAdapter checks.
     */
    public ArrayList<Slot> purchases;
    public TextView headerText;
    public RecyclerView featuresList;
    public SwitchCompat trialSwitch;
    public PurchaseAdapter purchaseAdapter;
    public TextView trialHintText;
    public TextView strikePriceText;
    public TextView priceDetailText;
    /**
     * Set once on the UI thread when products first arrive; it also stops a recreated view from
     * querying again.
     */
    public boolean productsLoaded = false;

    @Override
    public void addItems() {
        int layoutMode = getLayoutType() == 1 ? 140 : 330;
        OnboardingItem item = new OnboardingItem("screen_onb_offer", R.drawable.offer_bg, layoutMode, null, null);
        item.setHighlighted(true);
        pagerCallback.onStepUpdated(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_subscription, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also run here so the header reflects any language stored since the view was bound.
        updateHeader();
        AppPreferences.setLastVisitedOnboarding(getActivity(), getLayoutType() == 1 ? 4 : 10);
    }


    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        bindViews(root);

        if (!productsLoaded) {
            // Handler() binds to the current thread's looper, here the main thread, so
            // loadProducts runs on it after 500 ms.
            new Handler().postDelayed(this::loadProducts, 500L);
        }
    }

    private void bindViews(View root) {
        headerText = root.findViewById(R.id.sub_languine_name);
        updateHeader();
        priceText = root.findViewById(R.id.sub_title);
        priceText.setText(getResources().getString(R.string.subscription_title));

        featuresList = root.findViewById(R.id.sub_features_list);
        featuresList.setLayoutManager(new LinearLayoutManager(getActivity()));

        trialSwitch = root.findViewById(R.id.sub_switch);
        // Kept disabled until products load, so the trial choice cannot change before there is
        // anything to show.
        trialSwitch.setEnabled(false);
        trialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (productsLoaded) {
                    // The adapter is rebuilt first so the list shows trial or plain yearly offers
                    // matching the new switch state.
                    rebuildAdapter();
                    priceText.setText(getResources().getString(isChecked ? R.string.subscription_title_trial : R.string.subscription_title));
                    trialHintText.setText(getResources().getString(isChecked ? R.string.sub_switch_hint2 : R.string.sub_switch_hint1));
                }
            }
        });


        View closeBtn = root.findViewById(R.id.close_icon);
        new TouchFadeListener(closeBtn, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // Tapping the close icon starts a purchase of the adapter's selected offer; before
                // products load it does nothing.
                if (productsLoaded) {
                    buyProduct(purchaseAdapter.getSelectedOffer());
                }
                return false;
            }
        });

        TextView discountBadge = root.findViewById(R.id.pr_offer_text);
        // A fixed "25%" text is formatted into the discount label.
        discountBadge.setText(getActivity().getString(R.string.discount_label, "25%"));

        trialHintText = root.findViewById(R.id.sub_try_message);
        strikePriceText = root.findViewById(R.id.sub_monthly_price_old);
        priceDetailText = root.findViewById(R.id.sub_monthly_price);
    }

    private void loadProducts() {
        billingManager = BillingManager.getInstance(getContext());
        billingManager.setSubscriptionCallback(new BillingManager.SubscriptionListener() {

            @Override
            public void onError(String message) {

            }

            @Override
            public void onLoaded(ArrayList pruchases) {
                // Null or empty deliveries are dropped, so productsLoaded stays false and a later
                // delivery can still fill the page.
                if (pruchases != null && !pruchases.isEmpty()) {
                    if (getActivity() != null) {
                        // The callback may arrive off the main thread, so all view changes are
                        // posted to the UI thread. A fragment with no activity skips them.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (trialSwitch != null) {
                                    trialSwitch.setEnabled(true);
                                }
                                // Only the first delivery is applied; later ones just re-enable
                                // the switch.
                                if (!productsLoaded) {
                                    productsLoaded = true;
                                    purchases = pruchases;
                                    rebuildAdapter();
                                    // The old price always shows the first slot's yearly offer,
                                    // struck through across its full length.
                                    ProductPurchase.OfferDetail offer = purchases.get(0).getState().getYearly();

                                    Spannable originalText = new SpannableString(AppUtils.getPriceTotal(getActivity(), offer.getPriceCurrencyCode(), offer.getPriceAmountMicros()));
                                    originalText.setSpan(new StrikethroughSpan(), 0, originalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    strikePriceText.setText(originalText);

                                    ProductPurchase.OfferDetail selectedOffer;
                                    // The current price follows the switch: the free-trial offer
                                    // when checked, the plain yearly offer otherwise.
                                    if (trialSwitch.isChecked()) {
                                        selectedOffer = purchases.get(0).getState().getYearlyFreeTrial();
                                    } else {
                                        selectedOffer = purchases.get(0).getState().getYearly();
                                    }
                                    priceDetailText.setText(AppUtils.getPriceTotal(getActivity(), selectedOffer.getPriceCurrencyCode(), selectedOffer.getPriceAmountMicros()));
                                }
                            }
                        });
                    }
                }
            }
        });

        ArrayList<String> appProducts = new ArrayList<>();
        appProducts.add("com.fel.one.subscription");
        billingManager.querySubscriptionsAsync(appProducts, 0);
    }

    private void buyProduct(ProductPurchase.OfferDetail selectedOffer) {
        billingManager.startPurchaseCheck(getActivity(), selectedOffer);
        // The listener is set after the purchase flow starts, and each call replaces the previous
        // listener.
        billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                pagerCallback.onPageChanged(getLayoutType() == 1 ? 7 : 13);
            }

            @Override
            public void onPurchaseFailed(BillingResult billingResult) {

                // A user cancel is silent. Other failures show the billing debug message, and only
                // while the fragment still has a context.
                if (getContext() != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.showTitledMessage(getContext(),
                            getResources().getString(R.string.payment_needed_title),
                            getResources().getString(R.string.payment_needed_message, billingResult.getDebugMessage())
                    );
                }
            }
        });
    }


    private void rebuildAdapter() {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }

        ArrayList<ListItem> items = buildListItems();
        // Keeps the selection across rebuilds; the first build starts at position 0.
        int selectedIndex = purchaseAdapter != null ? purchaseAdapter.getSelectedPosition() : 0;

        // A fresh adapter is made on every rebuild because the trial flag is passed in when it is
        // constructed.
        purchaseAdapter = new PurchaseAdapter(getActivity(), items, trialSwitch.isChecked(), selectedIndex, null);
        featuresList.setAdapter(purchaseAdapter);
    }

    private ArrayList<ListItem> buildListItems() {
        ArrayList<ListItem> items = new ArrayList<>();
        for (Slot item : purchases) {
            // Each slot becomes one ListItem of kind 2, holding either its yearly free-trial offer
            // or its plain yearly offer.
            ProductPurchase.OfferDetail detail = trialSwitch.isChecked() ? item.getState().getYearlyFreeTrial() : item.getState().getYearly();
            items.add(new ListItem(2, detail));
        }
        return items;
    }

    private void updateHeader() {
        // headerText is null until bindViews runs, so an earlier call does nothing.
        if (headerText != null) {
            int languageId = AppUtils.getOrCreateStoredValue(getActivity());
            headerText.setText(AppUtils.getLanguageName(getActivity(), languageId));
        }
    }

}
