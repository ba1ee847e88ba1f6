/*
 * Shows the onboarding paywall and starts purchases through BillingManager. Setup reads
 * subscription slots from the presenter and takes the yearly prices of the slots keyed
 * com.fel.one.subscription and com.fel.one.family. It computes a savings label and wires the
 * close, toggle and purchase taps plus a purchase listener. The subscribed flag selects the mode:
 * refreshLayout flips it on each call, either filling a plan list whose selection sets
 * selectedPlan or clearing the list to show the single family offer. onPurchaseClick then launches
 * the product for the current mode. A hard-pay preference hides the close button and makes the
 * back key finish the activity.
 */
package app.fragments;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SubscriptionOption;
import app.adapters.SubscriptionOptionAdapter;
import app.billing.SubscriptionManager;
import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.ColorIds;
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

import app.onboarding.OnboardingActionListener;
import app.onboarding.OnboardingPresenter;

import dialogs.MessageDialog;

import java.util.ArrayList;

import androidx.core.app.NotificationManagerCompat;

public class SubscriptionFragment extends OnboardingStepFragment {

    public boolean started = false;
    /**
     * True while the plan list is showing; loadSubscriptionList sets it and clearSubscriptionList
     * clears it. False makes the family slot's yearly offer the purchase target.
     */
    public boolean subscribed = false;
    public View scrollTarget;

    /**
     * As onPurchaseClick maps it: 0 is the subscription slot's yearly offer, 1 its monthly offer
     * and 2 the lifetime product. It is only read while subscribed is true.
     */
    public int selectedPlan = 0;

    /**
     * Set from the yearly offer of the com.fel.one.subscription slot, and stays empty if setup
     * finds no such slot; familyPrice works the same way for com.fel.one.family.
     */
    public String monthlyPrice = "";
    public String familyPrice = "";
    public TextView familyPriceText;
    public TextView actionText;
    public TextView priceText;
    public TextView headerText;
    public TextView detailText;
    /**
     * Untyped list from the presenter, and every loop casts its items to Slot.
     */
    public ArrayList subscriptions;
    public ScrollView scrollView;
    /**
     * Set by updatePurchaseLock and never cleared in this class, so once locked the close button
     * stays hidden and back finishes the activity.
     */
    public boolean purchaseDisabled = false;

    public RecyclerView subscriptionList;
    public BillingManager billingManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentSubscription, container, false);
    }
    
    @Override
    public void onSessionReset() {
        resetStepState();
        configurePresenter(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            configurePresenter(true);
            updateActivityUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Blocaj la oprire
        if (purchaseDisabled && getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this::onBackKey);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Detectare pay la navigare
        updatePurchaseLock();
        
        // Setup views
        setupSubscriptionViews(view);
        // setupSubscriptionViews reads purchaseDisabled, so updatePurchaseLock must run before it,
        // and refreshLayout needs the views that setup assigns. Because subscribed starts false,
        // this first refresh loads the plan list and sets subscribed to true.
        refreshLayout();
    }

    /**
     * Detectează hard-pay și activează blocajul pentru sosire.
     */
    public final void updatePurchaseLock() {
        // Locks when the hard-pay preference is 1 and either the device is below API 33 or
        // notifications are enabled; on API 33 and up with notifications off, purchaseDisabled
        // stays as it was.
        if (getActivity() == null) {
            return;
        }
        if (AppPreferences.getHardPayValue(getActivity()) == 1
                && (Build.VERSION.SDK_INT < 33 || NotificationManagerCompat.from(getActivity()).areNotificationsEnabled())) {
            purchaseDisabled = true;
        }
    }

    /**
     * Inițializează toate vederile și listener-ii pentru acest fragment.
     */
    private void setupSubscriptionViews(View view) {
        scrollView = view.findViewById(ResourceIds.paywallScrollView);
        scrollTarget = view.findViewById(ResourceIds.paywallBottomAnchor);
        // Obține lista de abonamente
        if (presenter != null) {
            // With no presenter or no slots, setup returns before any text view is assigned, and
            // refreshLayout's empty-list guard keeps later code from touching them.
            subscriptions = presenter.getSubscriptions();
            if (subscriptions == null || subscriptions.isEmpty()) {
                return;
            }
        } else {
            return;
        }

        // The 60% label is the default until a computed saving replaces it.
        String categoryText = "✔︎ " + getString(StringIds.savingsPercent, "60%");

        for (Object obj : subscriptions) {
            Slot slot = (Slot) obj;

            // Cauta abonamentul si obtine pretul
            if (slot.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                monthlyPrice = slot.getState().getYearly().getFormattedPrice();
                int savings = -1;

                // Economia fata de 12 plati lunare, rotunjita la multiplu de 5%
                try {
                    // Both prices are converted from micros to units, and the monthly one is
                    // multiplied by 12 first. For 9.99 monthly and 49.99 yearly: 49.99 / 119.88 ≈
                    // 0.417, times 100 and divided by 5 ≈ 8.34, rounded to 8, times 5 is 40, so
                    // savings is 60. Any exception leaves savings at -1 and the default label
                    // stays.
                    float priceMonthly = (float) slot.getState().getMonthly().getPriceAmountMicros() * 12 / (1000 * 1000);
                    float priceAnnual = (float) slot.getState().getYearly().getPriceAmountMicros() / (1000 * 1000);
                    savings = 100 - (int) (Math.round((priceAnnual / priceMonthly) * 100 / 5) * 5);
                } catch (Exception ignored) {
                }

                if (savings != -1) {
                    categoryText = "✔︎ " + getString(StringIds.savingsPercent, savings + "%");
                }
            }

            // Cauta abonamentul familie si obtine pretul
            if (slot.getKey().equalsIgnoreCase("com.fel.one.family")) {
                familyPrice = slot.getState().getYearly().getFormattedPrice();
            }
        }

        // Blocaj la oprire
        View closePaywall = view.findViewById(ResourceIds.paywallCloseButton);

        // INVISIBLE hides the button but keeps its layout space, and no tap listener is attached
        // while locked.
        if (purchaseDisabled) {
            closePaywall.setVisibility(View.INVISIBLE);
        } else {
            new TouchFadeListener(closePaywall, true).setClickFilter(this::onLearnMoreClick);
        }

        // Seteaza textul pentru antet si bara
        TextView topText = view.findViewById(ResourceIds.paywallTitle);
        topText.setText(AppUtils.htmlToSpanned(
                AppUtils.localizeText(getActivity(), getString(
                        StringIds.paywallHeadline,
                        AppUtils.getAccentColor(getActivity()),
                        "6.9"))));

        familyPriceText = view.findViewById(ResourceIds.planPriceText);
        if (familyPriceText != null) {
            // Posted so the view has been laid out and has a width; before layout getWidth is 0
            // and textFits would report that the text does not fit.
            familyPriceText.post(this::updateHeaderLines);
        }

        detailText = view.findViewById(ResourceIds.trialDetailText);
        if (detailText != null) {
            String detailLabel = categoryText;
            // detailLabel copies categoryText because categoryText is reassigned above and the
            // lambda can capture only effectively final locals.
            detailText.post(() -> updateDetailLines(detailLabel));
        }

        TextView subText = view.findViewById(ResourceIds.paywallSubtitle);
        subText.setText(getString(StringIds.paywallCounts, "6000", "5000"));

        // Preia si seteaza pretul curent
        priceText = view.findViewById(ResourceIds.paywallDescription);
        priceText.setText(AppUtils.htmlToSpanned(getString(StringIds.familyDescription,
                AppUtils.getTextColor(getActivity()), "6")));

        // Lista de abonamente
        subscriptionList = view.findViewById(ResourceIds.planList);

        headerText = view.findViewById(ResourceIds.plansToggle);
        new TouchFadeListener(headerText, true).setClickFilter(this::onDetailsClick);

        actionText = view.findViewById(ResourceIds.purchaseNote);
        actionText.setText(getString(StringIds.trialButton, "7"));

        // Initiaza managerul de billing
        billingManager = BillingManager.getInstance(getActivity());

        // Listener pentru butonul de achizitie
        View purchaseButton = view.findViewById(ResourceIds.purchaseButton);

        new TouchFadeListener(purchaseButton, true).setClickFilter(this::onPurchaseClick);

        // Ascultatorul managerului de achizitii
        billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
            // Logs the purchase with the host activity. In family mode (subscribed false) it also
            // saves the family slot's yearly offer id, and in either mode it tracks event 26.
            @Override
            public void onPurchase(Purchase purchase) {
                if (getActivity() instanceof AuthOnboardingActivity) {
                    ((AuthOnboardingActivity) getActivity()).logPaywallPurchase();
                }
                if (!subscribed) {
                    for (Object obj : subscriptions) {
                        Slot slot = (Slot) obj;

                        // Persista ofertul pentru abonamentul familie
                        if (slot.getKey().equalsIgnoreCase("com.fel.one.family")) {
                            AppPreferences.setFamilySubscriptionOfferId(getActivity(), slot.getState().getYearly().getOffer());
                        }
                    }
                }
                presenter.trackEvent(26);
            }

            // A user cancel shows nothing, and any other failure shows a dialog with the billing
            // debug message.
            @Override
            public void onPurchaseFailed(BillingResult error) {
                if (getActivity() != null && error.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    new MessageDialog().showTitledMessage(getActivity(), getResources().getString(StringIds.purchaseErrorTitle),
                            getResources().getString(StringIds.purchaseErrorMessage, error.getDebugMessage()));
                }
            }
        });
    }
    
    private boolean onLearnMoreClick(View v) {
        presenter.trackEvent(25);
        return false;
    }

    /**
     * Acts only on ACTION_UP of the back key so one press is handled once, and returns true to
     * consume it; when detached the event passes on.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (getActivity() != null) {
                AppUtils.prepareFinish(getActivity());
                getActivity().finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the system bar colours, hides all six shared panels and sends the presenter's back
     * action to goBack; animated is true only from the first onStart.
     */
    private void configurePresenter(boolean animated) {
        if (getActivity() != null) {
            AppUtils.applyActivityColors(getActivity(), ColorIds.systemBar, ColorIds.systemBar);
        }

        if (presenter != null) {
            presenter.setTitleState(OnboardingPresenter.PanelState.GONE);
            presenter.setSubtitleState(OnboardingPresenter.PanelState.GONE);
            presenter.setButtonState(OnboardingPresenter.PanelState.GONE);
            presenter.setLogoState(OnboardingPresenter.PanelState.GONE);
            presenter.setFooterState(OnboardingPresenter.PanelState.GONE);
            presenter.setHintState(OnboardingPresenter.PanelState.GONE);

            presenter.setActionListener(new OnboardingActionListener() {
                @Override
                public void onShown() {
                }

                @Override
                public void onBack() {
                    presenter.goBack();
                }
            });

            presenter.setAnimated(animated);
        }
    }

    /**
     * Logs paywall views only when the host is AuthOnboardingActivity, and runs once per instance
     * through the started guard.
     */
    private void updateActivityUi() {
        if (getActivity() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getActivity()).logPaywall8();
            ((AuthOnboardingActivity) getActivity()).logOnboardingPaywall();
        }
    }
    
    /**
     * Construiește eticheta de categorie.
     */
    public final String getCheckmarkLabel() {
        // Always the 60% variant; updateDetailLines measures this label instead of the computed
        // one.
        return "✔︎ " + getString(StringIds.savingsPercent, "60%");
    }

    
    /**
     * Builds the four texts familyPriceText can show and returns the one with the most characters,
     * keeping the earlier entry on a tie. The HTML ones are flattened to plain text first so
     * markup is not counted. The comparison is by character count, not by drawn width.
     */
    public final String longestLabel() {
        ArrayList<String> list = new ArrayList<>();

        list.add(getString(StringIds.familyPriceLabel, "7", "6", familyPrice));
        list.add(AppUtils.htmlToSpanned(getString(StringIds.lifetimePriceLabel,
                AppUtils.getTextColor(getActivity()), "lifetimePrice")).toString());
        list.add(AppUtils.htmlToSpanned(getString(StringIds.monthlyPriceLabel,
                AppUtils.getTextColor(getActivity()), "finalMonthly")).toString());
        list.add(getString(StringIds.trialPriceLabel, "7", monthlyPrice));

        String longest = "";

        for (String item : list) {
            if (item.length() > longest.length()) {
                longest = item;
            }
        }

        return longest;
    }

    
    /**
     * Measures with a new Paint that carries only the view's text size, not its typeface, and
     * compares against the full view width, padding included. A null view, empty text or an
     * exception all count as fitting.
     */
    public final boolean textFits(TextView view, String text) {
        if (view == null || text.isEmpty()) {
            return true;
        }

        try {
            Paint paint = new Paint();
            Rect bounds = new Rect();
            paint.setTextSize(view.getTextSize());
            paint.getTextBounds(text, 0, text.length(), bounds);

            return view.getWidth() > bounds.width();
        } catch (Exception ignored) {
        }

        return true;
    }
    
    /**
     * Uses one line only if the longest candidate label fits, so later label switches keep the
     * same line count; the text set here is the family label.
     */
    public final void updateHeaderLines() {
        int lines = 2;
        
        if (textFits(familyPriceText, longestLabel())) {
            lines = 1;
        }

        familyPriceText.setLines(lines);
        familyPriceText.setMaxLines(lines);
        familyPriceText.setText(getString(StringIds.familyPriceLabel, "7", "6", familyPrice));
    }

    /**
     * The line count comes from the fixed 60% label, while the text shown is the argument.
     */
    public final void updateDetailLines(String text) {
        int lines = 2;

        if (textFits(detailText, getCheckmarkLabel())) {
            lines = 1;
        }

        detailText.setLines(lines);
        detailText.setMaxLines(lines);
        detailText.setText(text);
    }

    public final boolean onDetailsClick(View v) {
        refreshLayout();
        return false;
    }

    /**
     * In family mode the family slot's yearly offer is bought whatever selectedPlan holds. In list
     * mode, selectedPlan values outside 0 to 2 start nothing.
     */
    public final boolean onPurchaseClick(View v) {
        int code;

        if (subscribed) {
            code = selectedPlan;

            switch (code) {
                case 0 :
                    for (Object obj : subscriptions) {
                        Slot slot = (Slot) obj;
                        if (slot.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                            billingManager.startPurchaseCheck(getActivity(), slot.getState().getYearly());
                        }
                    }
                    break;
                case 1 :
                    for (Object obj : subscriptions) {
                        Slot slot = (Slot) obj;
                        if (slot.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                            billingManager.startPurchaseCheck(getActivity(), slot.getState().getMonthly());
                        }
                    }
                    break;
                case 2 :
                    SubscriptionManager manager = SubscriptionManager.getInstance(getActivity());
                    billingManager.launchOneTimePurchase(getActivity(), manager.getCatalog().getLifetimeProduct());
                    break;
            }
        } else {
            for (Object obj : subscriptions) {
                Slot slot = (Slot) obj;

                if (slot.getKey().equalsIgnoreCase("com.fel.one.family")) {
                    billingManager.startPurchaseCheck(getActivity(), slot.getState().getYearly());
                }
            }
        }

        return false;
    }

    /**
     * subscribed is set before the empty check, so the mode flips even when there are no slots.
     * The lifetime price comes from the SubscriptionManager catalog, and the monthly price and
     * per-period text come from the com.fel.one.subscription slot; both of those stay empty
     * strings if that slot is missing.
     */
    public final void loadSubscriptionList() {
        String priceValue;
        String priceTime;
        String oneTime;
        ArrayList subItems;

        selectedPlan = 0;

        subscribed = true;

        // Failsafe: dacă nu există abonamente, nu încerca nimic
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }

        SubscriptionManager manager = SubscriptionManager.getInstance(getActivity());
        oneTime = manager.getCatalog().getLifetimeProduct().getOneTimeOffer().getFormattedPrice();

        priceValue = "";
        priceTime = "";

        for (Object obj : subscriptions) {
            Slot slot = (Slot) obj;

            if (slot.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                priceValue = slot.getState().getMonthly().getFormattedPrice();
                priceTime = AppUtils.getPricePerPeriod(getActivity(),
                        slot.getState().getMonthly().getPriceCurrencyCode(), slot.getState().getMonthly().getPriceAmountMicros(), 12);
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        subscriptionList.setLayoutManager(layoutManager);

        subItems = new ArrayList<>();

        subItems.add(new SubscriptionOption(1,
                getString(StringIds.monthlyPlanTitle),
                getString(StringIds.monthlyPlanPrice, priceValue),
                getString(StringIds.monthlyPlanNote, priceTime + "\n")));

        subItems.add(new SubscriptionOption(2,
                getString(StringIds.lifetimePlanTitle),
                oneTime,
                AppUtils.wrapTextInTwoLines(getString(StringIds.lifetimePlanNote))));

        SubscriptionOptionAdapter adapter = new SubscriptionOptionAdapter(getActivity(), subItems);
        
        // priceValue is reassigned in the loop above, so the lambda needs a copy that is
        // effectively final.
        String finalPriceValue = priceValue;
        String finalOneTime = oneTime;
        adapter.setOnOptionSelectedListener((total, position) -> onPlanSelected(finalPriceValue, finalOneTime, total, position));

        subscriptionList.setAdapter(adapter);
    }

    /**
     * When total is false the selection falls back to 0. Case 0 restores the bold trial label and
     * shows detailText, while cases 1 and 2 use normal weight and the generic purchase label and
     * hide detailText with INVISIBLE so its space stays.
     */
    public final void onPlanSelected(String priceMonthly, String priceLifetime, boolean total, int position) {
        selectedPlan = total ? position : 0;

        switch (selectedPlan) {
            case 0 :
                familyPriceText.setTypeface(null, Typeface.BOLD);
                familyPriceText.setText(getString(StringIds.trialPriceLabel, "7", monthlyPrice));
                actionText.setText(getString(StringIds.trialButton, "7"));
                detailText.setVisibility(View.VISIBLE);
                break;
            case 1 :
                familyPriceText.setTypeface(null, Typeface.NORMAL);
                familyPriceText.setText(AppUtils.htmlToSpanned(getString(StringIds.monthlyPriceLabel,
                        AppUtils.getTextColor(getActivity()), priceMonthly)));
                actionText.setText(getString(StringIds.purchaseButtonLabel));
                detailText.setVisibility(View.INVISIBLE);
                break;
            case 2 :
                familyPriceText.setTypeface(null, Typeface.NORMAL);
                familyPriceText.setText(AppUtils.htmlToSpanned(getString(StringIds.lifetimePriceLabel,
                        AppUtils.getTextColor(getActivity()), priceLifetime)));
                actionText.setText(getString(StringIds.purchaseButtonLabel));
                detailText.setVisibility(View.INVISIBLE);

                // Scroll când lifetime nu e vizibil
                Rect rect = new Rect();
                // getLocalVisibleRect overwrites rect and returns false when no part of the anchor
                // is on screen. Only then is a scroll to the bottom posted, to run after the
                // current event is handled.
                scrollView.getHitRect(rect);
                if (!scrollTarget.getLocalVisibleRect(rect)) {
                    scrollView.post(this::scrollToBottom);
                }
                break;
        }
    }

    public final void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Removing the adapter empties the list, and detailText is shown again because a plan
     * selection may have hidden it.
     */
    public final void clearSubscriptionList() {
        detailText.setVisibility(View.VISIBLE);
        subscribed = false;
        subscriptionList.setAdapter(null);
    }

    public final void updateMonthlyPrice() {
        priceText.setText(AppUtils.htmlToSpanned(getString(StringIds.familyDescription,
                AppUtils.getTextColor(getActivity()), "6")));
    }

    /**
     * This method and updateBoldDetail set bold weight again because onPlanSelected may have
     * switched it to normal.
     */
    public final void updateHeaderBold() {
        familyPriceText.setTypeface(null, Typeface.BOLD);
        familyPriceText.setText(getString(StringIds.familyPriceLabel, "7", "6", familyPrice));
    }

    public final void updateLifetimePrice() {
        priceText.setText(AppUtils.htmlToSpanned(getString(StringIds.plansDescription,
                AppUtils.getTextColor(getActivity()))));
    }

    public final void updateBoldDetail() {
        familyPriceText.setTypeface(null, Typeface.BOLD);
        familyPriceText.setText(getString(StringIds.trialPriceLabel, "7", monthlyPrice));
    }

    /**
     * Each call flips the mode: from list mode it posts the family texts and clears the list, and
     * from family mode it posts the plan texts and loads the list. The posted text updates run
     * after this call returns, so they follow the change to subscribed.
     */
    public final void refreshLayout() {
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }

        if (subscribed) {
            headerText.setText(getString(StringIds.showPlansLabel));
            priceText.post(this::updateMonthlyPrice);
            familyPriceText.post(this::updateHeaderBold);
            clearSubscriptionList();
        } else {
            headerText.setText(getString(StringIds.showFamilyLabel));
            priceText.post(this::updateLifetimePrice);
            familyPriceText.post(this::updateBoldDetail);
            loadSubscriptionList();
        }
    }
}
