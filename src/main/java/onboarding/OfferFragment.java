/*
 * Runs the onboarding paywall: it loads two subscription products from BillingManager and lists
 * their offers in a RecyclerView. The family switch changes which offer each product shows, and a
 * plan picker dialog gives more choices. Controls stay inert until the first product load
 * succeeds. That load sets loaded, fills offerProducts, enables the switch and reveals the picker.
 * Purchases go through startPurchase, whose listener moves onboarding to the next page on success
 * or shows an error dialog on failure. onResume retries loading after a second in case the first
 * query returned nothing.
 */
package onboarding;

import onboarding.BaseFragment;
import items.ListItem;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;

import dialogs.MessageDialog;
import dialogs.PurchaseOptionsDialog;

import java.util.ArrayList;
import java.util.Iterator;

import adapters.PurchaseAdapter;

public class OfferFragment extends BaseFragment {

    public TextViewCustom priceText;
    public TextView pickerButton;
    public RecyclerView recyclerView;

    public PurchaseOptionsDialog selectionDialog;
    public PurchaseAdapter adapter;
    public TextView text;
    public SwitchCompat familySwitch;
    public BillingManager billing;
    /**
     * Holds at most two Slot entries, the subscription product followed by the family product; it
     * stays null until the first successful load.
     */
    public ArrayList offerProducts;

    /**
     * Turns true only once, on the first non-empty product delivery; it gates the switch handler,
     * the continue button and any further rebuilds in applyProducts.
     */
    public boolean loaded = false;
    public boolean purchasing = false;
    public TextView headerText;

    @Override
    public void addItems() {
        int height = getMode() == 1 ? 140 : 330;
        // A hard-pay value of 1 passes -1 in place of a drawable, so the step gets no image; any
        // other value uses the offer image.
        int frame = AppPreferences.getHardPayValue(getActivity()) == 1 ? -1 : DrawableIds.offerImage;
        OnboardingItem item = new OnboardingItem("screen_onb_offer", frame, height, null, null);
        // Marked optional, so this step does not require a purchase to be part of onboarding.
        item.setOptional(true);
        pageListener.onStepUpdated(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.offerFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Skips the query when products are already loaded, for example when the view is recreated
        // while the fragment instance survives.
        if (!loaded) {
            loadProducts();
        }
    }

    private void bindViews(View view) {

        // Views are looked up in the order the handlers below need them; the switch label is bound
        // last, which works because the switch stays disabled until products load.
        headerText = view.findViewById(ResourceIds.offerHeader);
        updateHeader();

        priceText = view.findViewById(ResourceIds.offerPriceInfo);
        priceText.setText(getResources().getString(StringIds.offerPriceDefault));

        pickerButton = view.findViewById(ResourceIds.offerMorePlans);
        // Hidden and unclickable until applyProducts has data for the dialog to show.
        pickerButton.setVisibility(View.INVISIBLE);
        pickerButton.setClickable(false);
        new TouchFadeListener(pickerButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // A new dialog is built on each tap from the current offerProducts, so it reflects
                // the latest loaded list.
                selectionDialog = new PurchaseOptionsDialog(getActivity(), offerProducts, new PurchaseOptionsDialog.Listener() {
                    @Override
                    public void onRestore(ProductPurchase.OfferDetail offerDetail) {
                        startPurchase(offerDetail);
                    }

                    @Override
                    public void onCancel() {
                        pickerButton.setText(getResources().getString(StringIds.morePlansLabel));
                    }

                    @Override
                    public void onItemSelected(ProductPurchase.OfferDetail offerDetail, boolean isFamily) {
                        // The switched price text appears only when the chosen offer is a family
                        // one with 12 months; any other choice shows the default text.
                        priceText.setText(getResources().getString(isFamily && offerDetail.getMonths() == 12 ? StringIds.offerPriceSwitched : StringIds.offerPriceDefault));
                        // Changing the switch here also fires its change listener, which rebuilds
                        // the list for the new state.
                        familySwitch.setChecked(isFamily);
                    }
                });
                selectionDialog.show(true, familySwitch.isChecked());
                pickerButton.setText(getResources().getString(StringIds.morePlansOpenLabel));
                // Returning false from the filter; the work for this tap is already done above.
                return false;
            }
        });

        recyclerView = view.findViewById(ResourceIds.offerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        familySwitch = view.findViewById(ResourceIds.offerSwitch);
        // Kept disabled so the user cannot toggle it before there are products to rebuild the list
        // from.
        familySwitch.setEnabled(false);
        familySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Ignores changes made before products arrive, since refreshAdapter would have
                // nothing to show.
                if (loaded) {
                    refreshAdapter();
                    priceText.setText(getResources().getString(checked ? StringIds.offerPriceSwitched : StringIds.offerPriceDefault));
                    text.setText(getResources().getString(checked ? StringIds.switchLabelOn : StringIds.switchLabelOff));
                }
            }
        });

        View button = view.findViewById(ResourceIds.offerContinue);
        new TouchFadeListener(button, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if (loaded) {
                    // Buys whichever offer the current adapter has selected; before loading, the
                    // tap is ignored because the adapter does not exist yet.
                    startPurchase(adapter.getSelectedOffer());
                }
                return false;
            }
        });

        text = view.findViewById(ResourceIds.offerSwitchLabel);
    }

    private void loadProducts() {
        billing = BillingManager.getInstance(getContext());
        // The callback is registered before the query below starts, so a result delivered at any
        // point after the query is seen.
        billing.setSubscriptionCallback(new BillingManager.SubscriptionListener() {
            @Override
            public void onLoaded(ArrayList productsList) {
                // Empty or null results and a detached fragment are ignored; loaded stays false so
                // the delayed retry in onResume can query again.
                if (productsList == null || productsList.isEmpty() || getActivity() == null) {
                    return;
                }
                // Results are moved to the UI thread because applyProducts touches views.
                getActivity().runOnUiThread(() -> applyProducts(productsList));
            }

            @Override
            public void onError(String error) {
            }

            public final void applyProducts(ArrayList productsList) {
                // The switch is enabled on every non-empty delivery, even after the first.
                if (familySwitch != null) familySwitch.setEnabled(true);

                // Only the first delivery builds the list; later deliveries leave offerProducts
                // and the adapter as they are.
                if (!loaded) {
                    loaded = true;
                    offerProducts = new ArrayList();

                    // Two separate passes fix the order at subscription then family, whatever
                    // order the products arrive in; each pass keeps only the first matching key,
                    // ignoring case.
                    for (Iterator it = productsList.iterator(); it.hasNext(); ) {
                        Slot product = (Slot) it.next();
                        if (product.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                            offerProducts.add(product);
                            break;
                        }
                    }
                    for (Iterator it = productsList.iterator(); it.hasNext(); ) {
                        Slot product = (Slot) it.next();
                        if (product.getKey().equalsIgnoreCase("com.fel.one.family")) {
                            offerProducts.add(product);
                            break;
                        }
                    }
                    refreshAdapter();

                    pickerButton.setVisibility(View.VISIBLE);
                    pickerButton.setClickable(true);
                }
            }
        });
        ArrayList productIds = new ArrayList();
        productIds.add("com.fel.one.subscription");
        productIds.add("com.fel.one.family");
        // Requests both product keys; results arrive through the callback registered above.
        billing.querySubscriptionsAsync(productIds, 0);
    }

    public final void loadProductsIfReady() {
        // Skips the retry if the fragment has lost its activity or the activity is closing during
        // the one-second delay.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!loaded) {
                loadProducts();
            }
        }
    }

    private void updateHeader() {
        if (headerText != null) {
            // Fills the header from the name AppUtils gives for the stored value; it does nothing
            // before the view is bound.
            headerText.setText(AppUtils.getLanguageName(getActivity(), AppUtils.getOrCreateStoredValue(getActivity())));
        }
    }

    public final void startPurchase(ProductPurchase.OfferDetail offerDetail) {
        // A purchase is started only when purchasing is false; both listener outcomes set it back
        // to false.
        if (!purchasing) {
            billing.startPurchaseCheck(getActivity(), offerDetail);
            billing.setPurchaseListener(new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(Purchase purchase) {
                    // The purchase is logged only when the host is AuthOnboardingActivity.
                    if (getActivity() instanceof AuthOnboardingActivity) {
                        ((AuthOnboardingActivity) getActivity()).logPaywallPurchase();
                    }
                    purchasing = false;
                    if (selectionDialog != null) {
                        // Closes the plan picker if it was the source of the purchase.
                        selectionDialog.dismissDialog();
                    }
                    pageListener.onPageChanged(getMode() == 1 ? 7 : 13);
                }

                @Override
                public void onPurchaseFailed(BillingResult error) {
                    purchasing = false;
                    // response code 1: the user cancelled
                    if (getContext() != null && error.getResponseCode() != 1) {
                        // The error text includes the billing debug message; nothing is shown when
                        // the fragment has no context.
                        new MessageDialog().showTitledMessage(getContext(), getResources().getString(StringIds.purchaseErrorTitle), getResources().getString(StringIds.purchaseErrorMessage, error.getDebugMessage()));
                    }
                }
            });
        }
    }

    public final void refreshAdapter() {
        // Does nothing until offerProducts has entries, so the list stays empty before loading.
        if (offerProducts != null && !offerProducts.isEmpty()) {
            ArrayList items = buildItems();
            // A fresh adapter is built on every refresh; carrying over the old selected position
            // keeps the user's choice when the switch toggles, and 0 is used the first time.
            int position = adapter != null ? adapter.getSelectedPosition() : 0;
            adapter = new PurchaseAdapter(getActivity(), items, familySwitch.isChecked(), position, null);
            recyclerView.setAdapter(adapter);
        }
    }

    public final ArrayList buildItems() {
        ArrayList items = new ArrayList();
        for (Iterator it = offerProducts.iterator(); it.hasNext(); ) {
            Slot product = (Slot) it.next();
            // Flag 1 marks the family product and 0 marks any other key, compared ignoring case.
            int family = product.getKey().equalsIgnoreCase("com.fel.one.family") ? 1 : 0;
            // With the switch on, each product shows its yearly free-trial offer; with it off, its
            // plain yearly offer.
            ProductPurchase.OfferDetail offer = familySwitch.isChecked() ? product.getState().getYearlyFreeTrial() : product.getState().getYearly();
            items.add(new ListItem(family, offer));
        }
        return items;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((AuthOnboardingActivity) getActivity()).logOnboardingPaywall();

            updateHeader();

            // Retries loading one second after each resume; loadProductsIfReady does nothing once
            // loaded is true.
            new Handler().postDelayed(() -> loadProductsIfReady(), 1000);

            // Records this page as last visited: 4 in mode 1, 10 otherwise.
            AppPreferences.setLastVisitedOnboarding(getActivity(), getMode() == 1 ? 4 : 10);
        }
    }
}
