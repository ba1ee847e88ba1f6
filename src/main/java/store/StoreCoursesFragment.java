/*
 * Shows the store's subscription offers for the current course (tab 1) or for all courses (tab 2),
 * and runs purchases from them. onViewCreated reads settings and arguments and picks the starting
 * tab. After 300 ms it calls rebuildList, which asks buildOneTabItems or buildAllTabItems for
 * StoreItem rows built from the SubscriptionManager's product and purchase state, and hands them
 * to a StoreAdapter. Tapping a row stores it in selectedItem, and updateBottomBar binds the bar's
 * button to a billing purchase, a lifetime purchase or a points-based course subscription through
 * startSubscriptionAction. A done listener registered in onViewCreated rebuilds the list and the
 * past-purchase cards after each server action. onDestroyView drops the view-bound fields, so most
 * callbacks recheck rootView or getContext before touching the UI.
 */
package store;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProgressCalculator;
import app.billing.SubscriptionManager;
import org.greenrobot.eventbus.EventBus;
import compat.ColorUtils;
import products.LifetimeProduct;
import events.GameEvent;
import app.model.Lesson;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import app.media.GuestPassManager;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.model.PurchaseItem;
import app.model.PurchaseState;
import app.model.StoreItem;
import com.google.firebase.perf.FirebasePerformance;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.storage.CoursesDatabase;
import app.ui.StoreAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.google.firebase.perf.metrics.Trace;

import dialogs.DelayedDialog;
import dialogs.LanguageDialogHelper;
import dialogs.LoadingDialog;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Store tab listing subscription offers for the current course and for all courses.
 * <p>
 * Reads the arguments "openFrom" and "action"; action 3 opens the all-courses tab.
 */
public class StoreCoursesFragment extends Fragment {

    /** Progress count needed to subscribe to a course with earned points. */
    private int priceAmount = 20000;
    /**
     * Tab being shown: 1 lists offers for the current course through buildOneTabItems, 2 lists
     * offers for all courses through buildAllTabItems. onViewCreated sets the first value, the tab
     * buttons change it, and updateTabs forces 1 when the flag from AppUtils.isFlagEnabled is on.
     */
    private int selectedTab = 1;


    /**
     * Held weakly and released in onDestroyView. The bottom bar's click filter uses it to start
     * product purchases and to attach the listener that rebuilds the list after a purchase.
     */
    private WeakReference<BillingManager> billingManagerRef;
    /**
     * Weak handle on the shared SubscriptionManager, which supplies products, purchase state, the
     * done and error listeners and the server upload. Most methods call get() on it with no null
     * check, so they are meant to run between onViewCreated and onDestroyView.
     */
    private WeakReference<SubscriptionManager> billingRef;
    /**
     * Created on the first showLoading call and reused after that. Closed by hideLoading, which
     * rebuildList and the error path both call.
     */
    private LoadingDialog loadingDialog;
    /**
     * Delayed dialog used for server actions other than "subscribe". The done listener and the
     * error path cancel it through hideOverlay.
     */
    private DelayedDialog overlay;
    /**
     * Shows the follow-up dialogs after a purchase ends (variant 1) or after a successful
     * subscribe (variant 2). onConfigurationChanged dismisses its dialog.
     */
    private LanguageDialogHelper trialHelper;
    /**
     * A null adapter makes the next rebuildList create a fresh StoreAdapter with new listeners.
     * The tab buttons set it to null on purpose so that the list is rebuilt from scratch.
     */
    private StoreAdapter adapter;

    /** Currently selected purchase item in the list. */
    private StoreItem selectedItem = null;
    /**
     * The fragment's view, kept for lookups from delayed and asynchronous callbacks. It is null
     * after onDestroyView, and rebuildList and renderPastPurchases return early when it is null.
     */
    private View rootView;

    /**
     * Current course id, resolved in onViewCreated. The one-course tab matches coupons, family
     * offers and purchase states against it. filterRecentPurchases skips it so that only other
     * courses get cards.
     */
    private int currentLanguageId;

    /**
     * Passed to the subscribe and unsubscribe log calls on the host activity. It stays 0 when the
     * fragment has no arguments bundle; the default 2 applies only when the bundle lacks the key.
     */
    private int openFrom;
    /**
     * The value 3 makes onViewCreated open the all-courses tab. It stays 0 when there is no
     * arguments bundle, and becomes 1 when the bundle lacks the key.
     */
    private int action;
    /**
     * Picked once per fragment instance from 0, 1 or 2 and passed to buildCongratsMessage. The
     * bottom bar text therefore keeps the same variant across list rebuilds and tab switches.
     */
    private int messageVariant = new Random().nextInt(3);
    /**
     * Replaced in onViewCreated by the remote config's minimum months. When the semi-annual plan
     * is not valid, both list builders offer the monthly plan instead of the quarterly one if this
     * value is 1.
     */
    private int planType = 3;
    /**
     * Blocks overlapping server actions. startSubscriptionAction clears it before starting. Only
     * that method's network check and its error listener set it back to true, so a second tap is
     * ignored until the server answers.
     */
    private boolean canPurchase = true;

    /**
     * Posts to the UI thread through the host, which the cast requires to be a MainActivity. The
     * DelayedDialog is created once and reused, and is shown with a 500 ms delay.
     */
    private void showOverlay() {
        if (getContext() == null) return;
        ((MainActivity) getContext()).runOnUiThread(() -> {
            if (overlay == null) {
                overlay = new DelayedDialog();
            }
            overlay.showDelayed(getContext(), 500L);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached. All binding happens in onViewCreated.
        return inflater.inflate(ResourceIdsPrimary.resIdSmallE4, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops every view-bound object so that delayed runnables and listeners which outlive the
        // view find null and stop. Each weak reference is cleared and set to null only when its
        // target still exists; otherwise the empty reference stays in the field.
        super.onDestroyView();
        rootView = null;
        overlay = null;
        trialHelper = null;
        loadingDialog = null;
        if (billingManagerRef != null && billingManagerRef.get() != null) {
            billingManagerRef.clear();
            billingManagerRef = null;
        }

        if (billingRef != null && billingRef.get() != null) {
            billingRef.clear();
            billingRef = null;
        }

        // With the adapter gone, the next view builds a new StoreAdapter bound to its own
        // RecyclerView instead of reusing one tied to the old view.
        adapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The performance trace covers setup only. It is stopped both on the early return and at
        // the end, before the delayed list build runs.
        Trace trace = FirebasePerformance.startTrace("storeTabCourses");
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            trace.stop();
            return;
        }

        // Points price for the points-based subscription. It overrides the 20000 default, is
        // printed on past-purchase cards through formatAmount, and is compared with the user's
        // progress total in the bottom bar.
        priceAmount = AppPreferences.getFlowersSubscriptionPrice(getContext());
        rootView = view;
        // The manager is stored before refreshCachedStatus and every later read of purchase state
        // in this method, all of which go through billingRef.get().
        billingRef = new WeakReference<>(SubscriptionManager.getInstance(getContext()));
        currentLanguageId = AppUtils.getResolvedValue(getContext(), true);
        billingManagerRef = new WeakReference<>(BillingManager.getInstance(getActivity()));
        trialHelper = new LanguageDialogHelper(getContext());
        // Refreshes the manager's cached status for the stored course id before the access checks
        // below read lifetime and offer state.
        billingRef.get().refreshCachedStatus(AppUtils.getOrCreateStoredValue(getContext()));
        planType = new RemoteConfigReader().getMinMonths(getContext());

        // Without a bundle both fields keep their initial 0. Action 0 then behaves like any value
        // other than 3 when the tab is chosen.
        if (getArguments() != null) {
            openFrom = getArguments().getInt("openFrom", 2);
            action = getArguments().getInt("action", 1);
        }

        // An owned lifetime product, or a valid one-time offer on the premium product, counts as
        // all-courses access here.
        boolean hasFlowerAccess = billingRef.get().getLifetimeProduct().isPresent()
                || billingRef.get().findPremiumProduct(false).getState().getOneTimeOffer().isValid();

        // Starts on the one-course tab only when action is not 3, there is no such access, and the
        // promo manager reports no subscription purchase; otherwise it starts on tab 2. Example:
        // action 1, no lifetime, invalid offer and no subscription purchase give tab 1; action 3
        // alone gives tab 2.
        selectedTab = action != 3 && !hasFlowerAccess && !new app.notify.SubscriptionManager(getContext()).isSubscriptionPurchase() ? 1 : 2;

        // The order matters. The bar is hidden first because selectedItem is still null. The done
        // listener is registered before any server action can finish. updateTabs then styles the
        // tabs for the chosen selectedTab.
        updateBottomBar(false);
        registerPurchaseCallback();
        updateTabs();

        AppUtils.updateStatsView(getContext(), view.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()));

        // The first list build and the past-purchase cards wait 300 ms. The runnable may run after
        // the view is destroyed; both methods it calls return when rootView is null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rebuildList();
                renderPastPurchases();
            }
        }, 300L);

        TextView termsText = (TextView) view.findViewById(ResourceIds.xm);
        TextView privacyText = (TextView) view.findViewById(ResourceIds.Ag);

        // --- Terms link ---

        if (termsText != null) {
            new TouchFadeListener(termsText, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    Intent intent;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.langapp.example/termsapp"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                    }
                    return false;
                }
            });
        }

        // --- Privacy link ---

        if (privacyText != null) {
            new TouchFadeListener(privacyText, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    Intent intent;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.langapp.example/privacyapp"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                    }
                    return false;
                }
            });
        }

        trace.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any dialog the trial helper shows is dismissed when the configuration changes, for
        // example on rotation.
        if (trialHelper != null) trialHelper.dismissDialog();
    }

    /**
     * Builds the all-courses rows and sets selectedItem, using the first case that applies in this
     * order: an owned lifetime product, a valid one-time offer on the family product, an active
     * all-course coupon, a purchase state tied to course 0, and finally the regular catalog with
     * an optional promo row on top. Only rebuildList calls it, and only while rootView is set; one
     * step below reads rootView without a check.
     */
    private ArrayList<StoreItem> buildAllTabItems() {
        ArrayList<StoreItem> list = new ArrayList<>();
        ProductPurchase flowerPurchase = billingRef.get().getProductById("com.fel.all.subscription").getState();
        ProductPurchase flowerPurchaseFamily = billingRef.get().getProductById("com.fel.all.family").getState();

        LifetimeProduct lifetimeProduct = billingRef.get().getLifetimeProduct();
        ProductPurchase.OfferDetail couponOffer = billingRef.get().findPremiumProduct(false).getState().getOneTimeOffer();

        RemoteConfigReader fuConfig = new RemoteConfigReader();
        boolean photoEnabled = new GuestPassManager().isVersionValid(getContext());

        // Cleared first so that branches which add no preselected row leave no selection, and
        // updateBottomBar then hides the bar.
        selectedItem = null;

        flowerPurchase.getYearly().hasPrice();
        flowerPurchase.getYearly().getFormattedPrice();

        app.notify.SubscriptionManager promoManager = new app.notify.SubscriptionManager(getContext());

        // An owned lifetime product short-circuits the rest. Only its row and the optional type-0
        // row are listed, and selectedItem stays null, so no purchase bar appears.
        if (lifetimeProduct.isPresent()) {
            list.add(new StoreItem(1, lifetimeProduct, true, false, false));
            if (photoEnabled) list.add(new StoreItem(0));

            return list;
        }

        // A valid one-time offer on the family product puts the family yearly row first and
        // preselects it. The type-0 row (when enabled) and the lifetime row follow; the lifetime
        // row gets the promo manager's offer state as its last flag.
        if (billingRef.get().getProductById("com.fel.one.family").getState().getOneTimeOffer().isValid() && !lifetimeProduct.isPresent()) {

            list.add(new StoreItem(1, flowerPurchaseFamily.getYearly(),
                    getResources().getString(StringIds.Lj),
                    getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                    false, true, false)
            );

            if (photoEnabled) {
                list.add(new StoreItem(0));
            }

            list.add(new StoreItem(1, lifetimeProduct, false, false, promoManager.isOfferActive()));

            selectedItem = list.get(0);
        } else {
            couponOffer.isActive();
            couponOffer.isFamily();
            couponOffer.isFreeTrial();
            flowerPurchaseFamily.getYearly().isFreeTrial();

            // Active coupon for all courses (course id 0), usable when it has no purchase token
            // yet or covers 12 months. Example: a 6-month coupon that holds a token fails this
            // test and falls through to the purchase-state branch.
            if (couponOffer.isActive() && couponOffer.getCourseId() == 0 && (!couponOffer.hasPurchaseToken() || couponOffer.getMonths() == 12)) {
                // With a token, the coupon row comes first and the next step up is preselected:
                // lifetime after a family coupon, family yearly after a single-user one. Without a
                // token only the coupon row is listed, and nothing is selected.
                if (couponOffer.hasPurchaseToken()) {
                    if (couponOffer.isFamily()) {
                        list.add(new StoreItem(1, couponOffer,
                                getResources().getString(StringIds.Lj),
                                getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                true, false, false)
                        );

                        if (photoEnabled) list.add(new StoreItem(0));

                        list.add(selectedItem = new StoreItem(1, lifetimeProduct, false, true, promoManager.isOfferActive()));
                    } else {
                        list.add(new StoreItem(1, couponOffer, true, false, false));
                        if (photoEnabled) list.add(new StoreItem(0));

                        list.add(selectedItem = new StoreItem(1, flowerPurchaseFamily.getYearly(),
                                getResources().getString(StringIds.Lj),
                                getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                false, true, false)
                        );
                        list.add(new StoreItem(1, lifetimeProduct, false, false, promoManager.isOfferActive()));
                    }
                } else {
                    list.add(new StoreItem(1, couponOffer, true, false, false));
                }
            } else {
                // With no ownership and no usable coupon, the points-based purchase state decides
                // what follows.
                PurchaseState state = getCurrentPurchaseState();

                int type = state.getType();
                int courseId = state.getCourseId();

                // A state whose type is not 4 and whose course id is 0 becomes the only row (type
                // 4 is the fallback built by getCurrentPurchaseState). It is preselected only when
                // its state is 5; otherwise selectedItem stays null.
                if (type != 4 && courseId == 0) {
                    type = state.getType();
                    list.add(new StoreItem(type, state, state.getState() != 5, true));

                    if (state.getState() == 5) {
                        selectedItem = list.get(0);
                    }

                    AppUtils.updateStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()));

                } else if (flowerPurchase.getYearly().hasPrice()) {
                    // Regular catalog, reached only when the yearly all-course plan has a price. A
                    // lifetime promo row goes on top when the promo manager has an active offer
                    // and the lifetime product's one-time offer is priced; in that case the switch
                    // below is skipped.
                    boolean showLifetime = promoManager.isOfferActive() && lifetimeProduct.getProduct().getOneTimeOffer().hasPrice();

                    // Becomes true when the lifetime promo row takes the top spot. The following
                    // yearly row then gets false for the flag it would otherwise set.
                    boolean addSecondDivider = false;

                    if (showLifetime) {
                        list.add(new StoreItem(1, lifetimeProduct, false, true, true));
                        addSecondDivider = true;
                    }

                    // Becomes true once the switch adds a promo row. It decides which of the three
                    // standard-row branches follows.
                    boolean lifetimeRendered = false;

                    if (!showLifetime) {
                        int guestStatus = promoManager.getSubscriptionState();
                        promoManager.getProductId();

                        // The promo row is chosen by the promo manager's subscription state. In
                        // this tab, states 2 and 4 need an offer that is not flagged as a
                        // one-course offer, and they fetch it with the one-course flag false.
                        // States with no case add nothing.
                        switch (guestStatus) {
                            case 2: {
                                if (promoManager.getProductId() != null && !promoManager.isOneSubscriptionOffer()) {
                                    ProductPurchase.OfferDetail offerDetail = billingRef.get().getSubscriptionOffer(promoManager.getProductId(), false);

                                    if (offerDetail != null && offerDetail.hasPrice()) {
                                        lifetimeRendered = true;

                                        // For state 2, calculateDiscountPercent compares the offer
                                        // against the full plan of the same length through
                                        // AppUtils.calculateSubsDiscount, and "%" is appended for
                                        // the label.
                                        String tag = calculateDiscountPercent(offerDetail, flowerPurchase, guestStatus) + "%";

                                        String priceText = getResources().getString(StringIds.Oj, tag);
                                        // Reference price for the per-month comparison text. It is
                                        // the semi-annual plan for 6-month offers and the yearly
                                        // plan otherwise, in micros like the offer price.
                                        long fullPrice = (offerDetail.getMonths() == 6 ? flowerPurchase.getSemiAnnual() : flowerPurchase.getYearly()).getPriceAmountMicros();
                                        String detailsText = getResources().getString(offerDetail.getMonths() == 6 ? StringIds.dj : StringIds.Pj,
                                                AppUtils.getPricePerMonth(getContext(), offerDetail.getPriceCurrencyCode(), offerDetail.getPriceAmountMicros(), offerDetail.getMonths()),
                                                AppUtils.getPricePerMonth(getContext(), offerDetail.getPriceCurrencyCode(), fullPrice, offerDetail.getMonths())
                                        );

                                        list.add(new StoreItem(1, offerDetail,
                                                getResources().getString(StringIds.Sj),
                                                priceText,
                                                detailsText,
                                                false, true, true)
                                        );
                                    }
                                }
                                break;
                            }

                            case 3:
                            case 6: {
                                ProductPurchase.OfferDetail offerDetail = flowerPurchase.getYearlyFreeTrial();

                                if (offerDetail.hasPrice()) {
                                    lifetimeRendered = true;
                                    // Free-trial row for states 3 and 6, using the yearly plan's
                                    // trial offer. The day count passed to the text is fixed at 7,
                                    // and the trial offer's formatted price is inserted after it.
                                    String trialText = getResources().getString(StringIds.hj, "7", offerDetail.getFormattedPrice());
                                    String priceText = getResources().getString(StringIds.gj);
                                    list.add(new StoreItem(1, offerDetail,
                                            getResources().getString(StringIds.Sj),
                                            priceText,
                                            trialText,
                                            false, true, true)
                                    );
                                }
                                break;
                            }

                            case 4: {
                                if (promoManager.getOfferCode() != null && !promoManager.isOneSubscriptionOffer()) {
                                    ProductPurchase.OfferDetail offerDetail = billingRef.get().getSubscriptionOffer(promoManager.getOfferCode(), false);

                                    if (offerDetail != null && offerDetail.hasPrice()) {
                                        lifetimeRendered = true;

                                        // State 4 takes its offer from the promo manager's offer
                                        // code rather than its product id. The texts are built the
                                        // same way as for state 2.
                                        String tag = calculateDiscountPercent(offerDetail, flowerPurchase, guestStatus) + "%";

                                        String priceText = getResources().getString(StringIds.Oj, tag);
                                        long fullPrice = (offerDetail.getMonths() == 6 ? flowerPurchase.getSemiAnnual() : flowerPurchase.getYearly()).getPriceAmountMicros();
                                        String detailsText = getResources().getString(offerDetail.getMonths() == 6 ? StringIds.dj : StringIds.Pj,
                                                AppUtils.getPricePerMonth(getContext(), offerDetail.getPriceCurrencyCode(), offerDetail.getPriceAmountMicros(), offerDetail.getMonths()),
                                                AppUtils.getPricePerMonth(getContext(), offerDetail.getPriceCurrencyCode(), fullPrice, offerDetail.getMonths())
                                        );

                                        list.add(new StoreItem(1, offerDetail,
                                                getResources().getString(StringIds.Sj),
                                                priceText,
                                                detailsText,
                                                false, true, true)
                                        );
                                    }
                                }
                                break;
                            }

                            case 7: {
                                // State 7 uses the yearly product's promo offer. Its discount
                                // label comes from the same-length plan comparison, and its third
                                // text is the literal "timeout".
                                ProductPurchase.OfferDetail offerDetail = flowerPurchase.getPromoOffer();

                                if (offerDetail.hasPrice()) {
                                    lifetimeRendered = true;
                                    String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(offerDetail, flowerPurchase, guestStatus) + "%");
                                    list.add(new StoreItem(1, offerDetail,
                                            getResources().getString(StringIds.Sj),
                                            priceText,
                                            "timeout",
                                            false, true, true)
                                    );
                                }
                                break;
                            }
                        }
                    }

                    // Standard rows. Which branch runs depends on whether a promo row was added
                    // and what kind of offer it holds.
                    if (flowerPurchase.getYearly().hasPrice()) {
                        // No promo row: the yearly row with its discount against the monthly
                        // price, then family yearly, then lifetime unless it is already on top,
                        // then semi-annual, whose flag is its own validity.
                        if (!lifetimeRendered) {
                            String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(flowerPurchase.getYearly(), flowerPurchase, 0) + "%");
                            list.add(new StoreItem(1, flowerPurchase.getYearly(),
                                    getResources().getString(StringIds.fj),
                                    priceText,
                                    false, !addSecondDivider, false)
                            );

                            list.add(new StoreItem(1, flowerPurchaseFamily.getYearly(),
                                    getResources().getString(StringIds.Lj),
                                    getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                    false, false, false)
                            );

                            if (!showLifetime) {
                                list.add(new StoreItem(1, lifetimeProduct, false, false, false));
                            }

                            list.add(new StoreItem(1, flowerPurchase.getSemiAnnual(), flowerPurchase.getSemiAnnual().isValid(), false, false));
                        } else if (!list.get(0).getOffer().isValid() && list.get(0).getOffer().getMonths() == 6) {
                            // A promo row exists here, so list.get(0) is present. When that first
                            // offer is a 6-month offer that is not valid, yearly, family yearly
                            // and lifetime follow, and the semi-annual row is left out.
                            String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(flowerPurchase.getYearly(), flowerPurchase, 0) + "%");
                            list.add(new StoreItem(1, flowerPurchase.getYearly(),
                                    getResources().getString(StringIds.fj),
                                    priceText,
                                    false, false, false)
                            );

                            list.add(new StoreItem(1, flowerPurchaseFamily.getYearly(),
                                    getResources().getString(StringIds.Lj),
                                    getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                    false, false, false)
                            );

                            list.add(new StoreItem(1, lifetimeProduct, false, false, false));
                        } else {
                            // For any other promo row the yearly row is not repeated. Family
                            // yearly, lifetime and semi-annual follow it.
                            list.add(new StoreItem(1, flowerPurchaseFamily.getYearly(),
                                    getResources().getString(StringIds.Lj),
                                    getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                    false, false, false)
                            );

                            list.add(new StoreItem(1, lifetimeProduct, false, false, false));

                            list.add(new StoreItem(1, flowerPurchase.getSemiAnnual(), flowerPurchase.getSemiAnnual().isValid(), false, false));
                        }

                        // When the semi-annual plan is not valid, one shorter plan is added. It is
                        // monthly if planType is 1, or if monthly is valid and quarterly is not;
                        // otherwise it is quarterly. Example: planType 3 with both monthly and
                        // quarterly valid adds quarterly.
                        if (!flowerPurchase.getSemiAnnual().isValid()) {
                            if (planType == 1 || flowerPurchase.getMonthly().isValid() && !flowerPurchase.getQuarterly().isValid()) {
                                list.add(new StoreItem(1, flowerPurchase.getMonthly(), flowerPurchase.getMonthly().isValid(), false, false));
                            } else {
                                list.add(new StoreItem(1, flowerPurchase.getQuarterly(), flowerPurchase.getQuarterly().isValid(), false, false));
                            }
                        }
                    }

                    // The type-0 row closes the catalog, but only when the guest-pass version
                    // check passes and at least one of the semi-annual, quarterly or monthly plans
                    // is valid.
                    if (photoEnabled && (flowerPurchase.getSemiAnnual().isValid() || flowerPurchase.getQuarterly().isValid() || flowerPurchase.getMonthly().isValid())) {
                        list.add(new StoreItem(0));
                    }

                    // The first row is preselected. That is the lifetime promo, the promo row or
                    // the yearly row, depending on which was added first.
                    if (!list.isEmpty()) selectedItem = list.get(0);
                }
            }
        }

        // Every path except the owned-lifetime early return ends by binding the stats view with
        // the value 2. buildOneTabItems passes 1.
        if (rootView != null) {
            AppUtils.bindStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()), 2);
        }

        return list;
    }

    /**
     * Builds the rows for the current course (currentLanguageId) in the same shape as
     * buildAllTabItems. The differences are per-course products, a coupon or family offer matched
     * to this course, more promo states, and the points-based state row appended after the
     * catalog. It sets selectedItem and calls rootView.findViewById directly, so rootView must be
     * set.
     */
    private ArrayList<StoreItem> buildOneTabItems() {
        ArrayList<StoreItem> list = new ArrayList<>();

        // Lifetime ownership is read through getActiveLifetimeStatus here, and the premium product
        // is looked up with the one-course flag true.
        LifetimeProduct lifetimeProduct = billingRef.get().getActiveLifetimeStatus();

        ProductPurchase.OfferDetail couponOffer = billingRef.get().findPremiumProduct(true).getState().getOneTimeOffer();

        ProductPurchase monthlyPurchaseProduct = billingRef.get().getProductById("com.fel.one.subscription").getState();
        ProductPurchase coursePurchaseProductFamily = billingRef.get().getProductById("com.fel.one.family").getState();

        // True when the premium coupon or the family product's one-time offer is active for this
        // course. Example: a coupon active for course 5 while currentLanguageId is 7 gives false,
        // unless the family offer is active for course 7.
        boolean hasFamilyOffer = (couponOffer.isActive() && couponOffer.getCourseId() == currentLanguageId) || (coursePurchaseProductFamily.getOneTimeOffer().isActive() && coursePurchaseProductFamily.getOneTimeOffer().getCourseId() == currentLanguageId);

        RemoteConfigReader fuConfig = new RemoteConfigReader();
        boolean photoEnabled = new GuestPassManager().isVersionValid(getContext());

        selectedItem = null;

        // An owned lifetime product lists only its row and the optional type-0 row. Nothing is
        // selected, so the bottom bar hides.
        if (lifetimeProduct.isPresent()) {
            list.add(new StoreItem(1, lifetimeProduct, true, false, false));
            if (photoEnabled) list.add(new StoreItem(0));

            AppUtils.updateStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()));
        } else {
            app.notify.SubscriptionManager promoManager = new app.notify.SubscriptionManager(getContext());

            // Coupon handling mirrors the all tab: it is entered when hasFamilyOffer holds and the
            // coupon has no token or runs 12 months. The lifetime row's last flag comes from
            // isLifetimeActive.
            if (hasFamilyOffer && (!couponOffer.hasPurchaseToken() || couponOffer.getMonths() == 12)) {
                if (couponOffer.hasPurchaseToken()) {
                    if (couponOffer.isFamily()) {
                        list.add(new StoreItem(1, couponOffer,
                                getResources().getString(StringIds.Lj),
                                getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                true, false, false)
                        );

                        if (photoEnabled) list.add(new StoreItem(0));

                        list.add(selectedItem = new StoreItem(1, lifetimeProduct, false, true, promoManager.isLifetimeActive()));
                    } else {
                        list.add(new StoreItem(1, couponOffer, true, false, false));
                        if (photoEnabled) list.add(new StoreItem(0));

                        list.add(selectedItem = new StoreItem(1, coursePurchaseProductFamily.getYearly(),
                                getResources().getString(StringIds.Lj),
                                getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                false, true, false)
                        );
                        list.add(new StoreItem(1, lifetimeProduct, false, false, promoManager.isLifetimeActive()));
                    }
                } else {
                    list.add(new StoreItem(1, couponOffer, true, false, false));
                }

                AppUtils.updateStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()));
            } else {
                // Without a matching coupon, the current course's purchase state decides whether
                // the catalog is shown at all.
                PurchaseState state = getCurrentPurchaseState();
                // The state row replaces the catalog in two cases, because && binds tighter than
                // ||. The first is: the flag is off, the coupon has no token, and the user has
                // access through another course. The second is: the state's type is not 4 and its
                // state is not 5.
                if (!AppUtils.isFlagEnabled(getContext()) && !couponOffer.hasPurchaseToken() && SubscriptionManager.getInstance(getContext()).hasOtherCourseAccess()
                        || state.getType() != 4 && state.getState() != 5) {
                    state.getType();
                    list.add(new StoreItem(state.getType(), state, state.getState() != 5, true));

                    if (state.getState() == 5) {
                        selectedItem = list.get(0);
                    }

                    AppUtils.updateStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()));
                } else {
                    // A lifetime promo row on top needs the promo manager's lifetime state and a
                    // priced one-time offer on the lifetime product. When it is shown, the switch
                    // is skipped.
                    boolean showLifetime = promoManager.isLifetimeActive() && lifetimeProduct.getProduct().getOneTimeOffer().hasPrice();

                    boolean addSecondDivider = false;

                    if (showLifetime) {
                        list.add(new StoreItem(1, lifetimeProduct, false, true, true));
                        addSecondDivider = true;
                    }

                    boolean lifetimeRendered = false;

                    if (!showLifetime) {
                        int guestStatus = promoManager.getSubscriptionState();
                        promoManager.getProductId();

                        switch (guestStatus) {
                            case 2: {
                                // In this tab the promo offer must be flagged as a one-course
                                // offer, the opposite of the all tab, and it is fetched with the
                                // one-course flag true.
                                if (promoManager.getProductId() != null && promoManager.isOneSubscriptionOffer()) {
                                    ProductPurchase.OfferDetail offerDetail = billingRef.get().getSubscriptionOffer(promoManager.getProductId(), true);

                                    if (offerDetail != null && offerDetail.hasPrice()) {
                                        lifetimeRendered = true;

                                        // The discount for states 2 and 4 is measured against the
                                        // per-course subscription product through
                                        // calculateDiscountPercent, which picks the plan of the
                                        // same length.
                                        String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(offerDetail, monthlyPurchaseProduct, guestStatus) + "%");
                                        list.add(new StoreItem(1, offerDetail,
                                                getResources().getString(StringIds.Sj),
                                                priceText,
                                                false, true, true)
                                        );
                                    }
                                }
                                break;
                            }

                            case 3:
                            case 6: {
                                if (promoManager.getProductId() != null && promoManager.isOneSubscriptionOffer()) {
                                    ProductPurchase.OfferDetail offerDetail = billingRef.get().getSubscriptionOffer(promoManager.getProductId(), true);

                                    if (offerDetail.hasPrice()) {
                                        lifetimeRendered = true;
                                        // States 3 and 6 take the trial day count from the offer
                                        // itself and pair it with the offer's formatted price.
                                        String trialText = getResources().getString(StringIds.hj, String.valueOf(offerDetail.getTrialDays()), offerDetail.getFormattedPrice());
                                        String priceText = getContext().getResources().getString(StringIds.gj);
                                        list.add(new StoreItem(1, offerDetail,
                                                getResources().getString(StringIds.Sj),
                                                priceText,
                                                trialText,
                                                false, true, true)
                                        );
                                    }
                                }
                                break;
                            }

                            case 4: {
                                if (promoManager.getOfferCode() != null && promoManager.isOneSubscriptionOffer()) {
                                    ProductPurchase.OfferDetail offerDetail = billingRef.get().getSubscriptionOffer(promoManager.getOfferCode(), true);
                                    if (offerDetail != null && offerDetail.hasPrice()) {
                                        lifetimeRendered = true;
                                        String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(offerDetail, monthlyPurchaseProduct, guestStatus) + "%");
                                        list.add(new StoreItem(1, offerDetail,
                                                getResources().getString(StringIds.Sj),
                                                priceText,
                                                false, true, true)
                                        );
                                    }
                                }
                                break;
                            }

                            case 11: {
                                // State 11 shows the yearly free-trial offer of the course
                                // product. Its label uses the per-month discount against the
                                // monthly price, because state 11 is not one of the same-length
                                // cases in calculateDiscountPercent.
                                ProductPurchase.OfferDetail offerDetail = monthlyPurchaseProduct.getYearlyFreeTrial();

                                if (offerDetail.hasPrice()) {
                                    lifetimeRendered = true;
                                    String trialText = getResources().getString(StringIds.hj, String.valueOf(offerDetail.getTrialDays()), offerDetail.getFormattedPrice());
                                    String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(offerDetail, monthlyPurchaseProduct, guestStatus) + "%");
                                    list.add(new StoreItem(1, offerDetail,
                                            getResources().getString(StringIds.Sj),
                                            priceText,
                                            trialText,
                                            false, true, true)
                                    );
                                }
                                break;
                            }

                            case 8: {
                                if (coursePurchaseProductFamily.getPromoOffer().hasPrice()) {
                                    // Saving shown on the family promo row, measured against the
                                    // family yearly price. Example: yearly 60,000,000 micros over
                                    // a promo of 30,000,000 gives 2.0; 100 / 2.0 is 50; /5*5 on
                                    // floats keeps 50; rounding gives 50, so gain is 50.
                                    int gain = 100 - Math.round(100.0F
                                            / ((float) coursePurchaseProductFamily.getYearly().getPriceAmountMicros() / coursePurchaseProductFamily.getPromoOffer().getPriceAmountMicros())
                                            / 5.0F * 5.0F);

                                    String priceText = getResources().getString(StringIds.ej, gain + "%");
                                    String priceText1 = coursePurchaseProductFamily.getYearly().getFormattedPrice();

                                    StoreItem tmpItem = new StoreItem(1, coursePurchaseProductFamily.getPromoOffer(),
                                            getResources().getString(StringIds.Lj),
                                            getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                            false, true, true);
                                    // The family promo row replaces its price text with the saving
                                    // label and its footer with the full family yearly price.
                                    tmpItem.setPriceText(priceText);
                                    tmpItem.setFooterText(priceText1);
                                    list.add(tmpItem);

                                    lifetimeRendered = true;
                                }
                                break;
                            }

                            case 9: {
                                // State 9 lets the promo manager resolve the offer product from
                                // the context. The percentage comes from the offer's own discount,
                                // not from calculateDiscountPercent.
                                ProductPurchase.OfferHolder offerStrings = promoManager.resolveOfferProduct(getContext());
                                ProductPurchase.OfferDetail offer = offerStrings.offer;

                                if (offer != null && offer.hasPrice()) {
                                    lifetimeRendered = true;
                                    String priceText = getResources().getString(StringIds.Oj, offerStrings.getOffer().getDiscountPercent() + "%");
                                    list.add(new StoreItem(1, offerStrings.offer,
                                            getResources().getString(StringIds.Sj),
                                            priceText,
                                            false, true, true)
                                    );
                                }
                                break;
                            }
                        }
                    }

                    // Standard rows only when the course's yearly plan is priced. Otherwise only
                    // the lifetime promo, a promo row and the state row below can appear.
                    if (monthlyPurchaseProduct.getYearly().hasPrice()) {
                        if (!lifetimeRendered) {
                            // No promo row: the yearly discount label is computed with guest state
                            // 0, which takes the per-month comparison against the monthly price.
                            String priceText = getResources().getString(StringIds.Oj, calculateDiscountPercent(monthlyPurchaseProduct.getYearly(), monthlyPurchaseProduct, 0) + "%");
                            list.add(new StoreItem(1, monthlyPurchaseProduct.getYearly(),
                                    getResources().getString(StringIds.fj),
                                    priceText,
                                    false, !addSecondDivider, false)
                            );

                            list.add(new StoreItem(1, coursePurchaseProductFamily.getYearly(),
                                    getResources().getString(StringIds.Lj),
                                    getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                    false, false, false)
                            );

                            if (!showLifetime) {
                                list.add(new StoreItem(1, lifetimeProduct, false, false, false));
                            }

                            list.add(new StoreItem(1, monthlyPurchaseProduct.getSemiAnnual(), monthlyPurchaseProduct.getSemiAnnual().isValid(), false, false));
                        } else if (monthlyPurchaseProduct.getYearly().hasPrice()) {
                            // A promo row exists here. A 6-month promo that is not active keeps a
                            // plain yearly row. State 8 already listed a family promo, so the
                            // family yearly row is skipped in both branches for that state.
                            if (!list.get(0).getOffer().isActive() && list.get(0).getOffer().getMonths() == 6) {
                                list.add(new StoreItem(1, monthlyPurchaseProduct.getYearly(), false, false, false));

                                if (promoManager.getSubscriptionState() != 8) {
                                    list.add(new StoreItem(1, coursePurchaseProductFamily.getYearly(),
                                            getResources().getString(StringIds.Lj),
                                            getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                            false, false, false)
                                    );
                                }

                                list.add(new StoreItem(1, lifetimeProduct, false, false, false));
                            } else {
                                if (promoManager.getSubscriptionState() != 8) {
                                    list.add(new StoreItem(1, coursePurchaseProductFamily.getYearly(),
                                            getResources().getString(StringIds.Lj),
                                            getResources().getString(StringIds.Hj, String.valueOf(fuConfig.getFamilyPlanSize(getContext()))),
                                            false, false, false)
                                    );
                                }

                                list.add(new StoreItem(1, lifetimeProduct, false, false, false));

                                list.add(new StoreItem(1, monthlyPurchaseProduct.getSemiAnnual(), monthlyPurchaseProduct.getSemiAnnual().isValid(), false, false));
                            }
                        }

                        // Same short-plan rule as the all tab: monthly when planType is 1, or when
                        // monthly is valid and quarterly is not; otherwise quarterly.
                        if (!monthlyPurchaseProduct.getSemiAnnual().isValid()) {
                            if (planType == 1 || monthlyPurchaseProduct.getMonthly().isValid() && !monthlyPurchaseProduct.getQuarterly().isValid()) {
                                list.add(new StoreItem(1, monthlyPurchaseProduct.getMonthly(), monthlyPurchaseProduct.getMonthly().isValid(), false, false));
                            } else {
                                list.add(new StoreItem(1, monthlyPurchaseProduct.getQuarterly(), monthlyPurchaseProduct.getQuarterly().isValid(), false, false));
                            }
                        }

                        // The type-0 row is added only when the guest-pass check passes and at
                        // least one short plan is valid.
                        if (photoEnabled && (monthlyPurchaseProduct.getSemiAnnual().isValid() || monthlyPurchaseProduct.getQuarterly().isValid() || monthlyPurchaseProduct.getMonthly().isValid())) {
                            list.add(new StoreItem(0));
                        }
                    }

                    // The fallback points-based state (type 4) is appended after the catalog when
                    // no family offer applies. Its last flag is true only when nothing else was
                    // listed.
                    if (state.getType() == 4 && !hasFamilyOffer) {
                        list.add(new StoreItem(state.getType(), state, state.getState() != 5, list.isEmpty()));
                        AppUtils.updateStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()));
                    }

                    // Preselects the first row. If the catalog added nothing, that is the state
                    // row appended just above.
                    if (!list.isEmpty()) selectedItem = list.get(0);
                }
            }
        }

        if (rootView != null) {
            // Binds the stats view with the value 1 for this tab; the all tab passes 2.
            AppUtils.bindStatsView(getContext(), rootView.findViewById(ResourceIds.O5), billingRef.get().findActiveSubscription(getContext()), 1);
        }

        return list;
    }

    /**
     * Fills the container with one card per recent points-based subscription to another course.
     * Each card shows a flag, a name, the formatted points price and an unsubscribe or resubscribe
     * button. Nothing changes when there are no subscriptions, when the flag is on, or when no
     * entry passes filterRecentPurchases; old cards are removed only when there is something new
     * to show.
     */
    private void renderPastPurchases() {
        if (rootView == null || getContext() == null) return;

        ViewGroup container = rootView.findViewById(ResourceIds.y6);
        ArrayList<Lesson> courseItems = billingRef.get().loadOtherSubscriptions();

        if (courseItems == null || courseItems.isEmpty() || AppUtils.isFlagEnabled(getContext()))
            return;

        long now = AppUtils.getCurrentTime();

        ArrayList<PurchaseItem> items = filterRecentPurchases(courseItems, now);

        if (items.isEmpty()) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        container.removeAllViews();

        for (PurchaseItem purchaseItem : items) {
            // Inflated without a parent, so addView passes explicit match-parent width and
            // wrap-content height.
            View v = inflater.inflate(ResourceIdsPrimary.resIdSmallC4, null, false);
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            ImageView img = v.findViewById(ResourceIds.i3);

            TextView tvName = v.findViewById(ResourceIds.g9);
            TextView tvPrice = v.findViewById(ResourceIds.n6);
            TextView tvStatus = v.findViewById(ResourceIds.Rl);
            TextView tvStatus2 = v.findViewById(ResourceIds.B5);
            TextView tvAction = v.findViewById(ResourceIds.Qh);
            TextView tvAction2 = v.findViewById(ResourceIds.Qo);

            img.setImageResource(AppUtils.getDrawableIdOrTransparent(getContext(), "flag_" + purchaseItem.getPurchaseState().getCourseId()));
            tvName.setText(purchaseItem.getPurchaseState().getName());
            tvPrice.setText(formatAmount(priceAmount));

            // State 6 gets the texts and color that go with unsubscribing. Every other state gets
            // the resubscribe set, matching the button action below.
            if (purchaseItem.getPurchaseState().getState() == 6) {
                tvStatus2.setText(getContext().getResources().getString(StringIds.Wj));
                tvAction2.setText(getContext().getResources().getString(StringIds.qk));
                tvStatus.setText(getContext().getResources().getString(StringIds.ek));
                tvStatus.setTextColor(ColorUtils.getColor(getContext(), ColorIds.s0));
            } else {
                tvStatus2.setText(getContext().getResources().getString(StringIds.rk));
                tvAction2.setText(getContext().getResources().getString(StringIds.Xj));
                tvStatus.setText(getContext().getResources().getString(StringIds.fk));
                tvStatus.setTextColor(ColorUtils.getColor(getContext(), ColorIds.u0));
            }

            tvAction.setText(purchaseItem.getPurchaseState().getSubtitle());

            // The button action follows the card's state: 6 sends "unsubscribe", and anything else
            // sends "resubscribe", which startSubscriptionAction uploads as "subscribe".
            new TouchFadeListener(tvAction2, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (purchaseItem.getPurchaseState().getState() == 6) {
                        startSubscriptionAction(purchaseItem.getPurchaseState().getCourseId(), "unsubscribe");
                    } else {
                        startSubscriptionAction(purchaseItem.getPurchaseState().getCourseId(), "resubscribe");
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Keeps entries for other courses (id neither currentLanguageId nor 0) whose position is 4 and
     * whose duration time lies after now minus one day (86,400,000 ms). Example: now =
     * 1,000,000,000 gives a cut-off of 913,600,000, so an entry at 913,600,001 stays and one at
     * 913,600,000 is dropped.
     */
    private ArrayList<PurchaseItem> filterRecentPurchases(ArrayList<Lesson> courseItems, long now) {
        ArrayList<PurchaseItem> items = new ArrayList<PurchaseItem>();
        for (Lesson item : courseItems) {
            if (item.getId() == currentLanguageId || item.getId() == 0) continue;

            if (item.getPosition() != 4 || item.getDuration() <= now - 86400000L)
                continue;

            PurchaseState purchaseState = createPurchaseState(item, now);
            items.add(new PurchaseItem(purchaseState.getType(), purchaseState));
        }
        return items;
    }

    /**
     * Applies the same position-4, one-day test as filterRecentPurchases, but only to the current
     * course. If nothing matches, it builds the fallback state (type 4, count 2, state 5, duration
     * 0, points price), so it never returns null.
     */
    private PurchaseState findRecentPurchase(ArrayList<Lesson> courseItems, long now) {
        PurchaseState purchase = null;

        // The last matching entry wins.
        for (Lesson item : courseItems) {
            if (item.getId() != currentLanguageId) continue;

            if (item.getPosition() != 4 || item.getDuration() <= now - 86400000L)
                continue;

            purchase = createPurchaseState(item, now);
        }

        if (purchase == null) {
            purchase = new PurchaseState(4, 2, 5, currentLanguageId,
                    queryLanguageTitle(getContext(), currentLanguageId, AppUtils.getLanguageId(getContext())),
                    getResources().getString(StringIds.gk), 0L, priceAmount);
        }

        return purchase;
    }

    /**
     * Returns the last entry whose position is 5, 6, 2 or 3, that has not expired, and that
     * belongs to all courses (id 0) or to the current course; returns null when none qualifies.
     * Entries with unit 0 skip the expiry test. The title is always looked up for
     * currentLanguageId, whatever the entry's id.
     */
    private PurchaseState findActivePurchase(ArrayList<Lesson> courseItems) {
        PurchaseState purchase = null;
        for (Lesson item : courseItems) {
            item.getPosition();
            courseItems.size();
            item.getDuration();
            if (item.getPosition() != 5 && item.getPosition() != 6 && item.getPosition() != 2 && item.getPosition() != 3
                    || item.getUnit() != 0 && item.getDuration() <= AppUtils.getCurrentTime()
                    || item.getId() != 0 && item.getId() != currentLanguageId) {
                continue;
            }
            purchase = new PurchaseState(item.getPosition(), item.getUnit(), item.getCount(), item.getId(),
                    queryLanguageTitle(getContext(), currentLanguageId, AppUtils.getLanguageId(getContext())),
                    item.getDuration(), item.getDescription(), item.getSummary());
        }
        return purchase;
    }

    private PurchaseState createPurchaseState(Lesson lesson, long now) {
        int type, count, state, courseId;
        long duration;

        // A count of 1 keeps the entry's own values and marks it state 6, without checking time.
        if (lesson.getCount() == 1) {
            type = lesson.getPosition();
            count = lesson.getUnit();
            courseId = lesson.getId();
            duration = lesson.getDuration();
            state = 6;
        } else if (lesson.getDuration() > now - 86400000L) {
            type = lesson.getPosition();
            count = lesson.getUnit();
            state = lesson.getPosition() == 4 ? 7 : 6;
            duration = lesson.getDuration();
            courseId = lesson.getPosition() != 4 && lesson.getPosition() != 5 ? currentLanguageId : lesson.getId();
        } else {
            courseId = lesson.getId();
            duration = 0L;
            count = 2;
            state = 5;
            type = 4;
        }

        // Position-4 entries use the entry's own title. Others get the course name from
        // LanguageTranslations in the user's language.
        return new PurchaseState(type, count, state, courseId,
                lesson.getPosition() == 4 ? lesson.getTitle() :
                        queryLanguageTitle(getContext(), courseId, AppUtils.getLanguageId(getContext())),
                getResources().getString(StringIds.gk), duration, priceAmount);
    }

    /**
     * Resolves the purchase state for the current course: an active purchase first, then a recent
     * one, then the fallback type 4 / state 5 state. The list builders treat type 4 as the default
     * case.
     */
    private PurchaseState getCurrentPurchaseState() {
        ArrayList<Lesson> courseItems = billingRef.get().loadOtherSubscriptions();
        PurchaseState purchase = null;

        if (!courseItems.isEmpty()) {
            purchase = findActivePurchase(courseItems);
            if (purchase == null) {
                long now = AppUtils.getCurrentTime();

                purchase = findRecentPurchase(courseItems, now);
            }
        }

        // Reached only when there are no subscriptions at all, because findRecentPurchase never
        // returns null.
        if (purchase == null) {
            purchase = new PurchaseState(4, 2, 5, currentLanguageId,
                    queryLanguageTitle(getContext(), currentLanguageId, AppUtils.getLanguageId(getContext())),
                    getResources().getString(StringIds.gk), 0L, priceAmount);
        }

        return purchase;
    }

    /**
     * Shows or hides the bottom purchase bar for the selected item and binds its purchase action.
     */
    private void updateBottomBar(boolean animate) {
        // The bar and its button live in the activity's window rather than in rootView, so they
        // are found through the decor view. Nothing happens when either is missing.
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        if (window == null) return;

        ViewGroup root = (ViewGroup) window.getDecorView();
        View bottomBar = root.findViewById(ResourceIds.Ql);
        TextView continueMessage = root.findViewById(ResourceIds.Pl);
        if (bottomBar == null || continueMessage == null) return;

        // With no selection the bar slides 500 px down. The move takes 260 ms when animated and is
        // immediate otherwise.
        if (selectedItem == null) {
            bottomBar.animate()
                    .translationY(500.0F)
                    .setDuration(animate ? 260L : 0L)
                    .start();
            return;
        }

        // The button text is built from the selected offer and the fixed messageVariant. For state
        // and lifetime rows, whatever getOffer returns is passed in.
        continueMessage.setText(AppUtils.buildCongratsMessage(getContext(), selectedItem.getOffer(), messageVariant));

        // The bar slides back only when it is currently moved. When it is already in place, no
        // animation starts.
        if (bottomBar.getTranslationY() != 0.0F) {
            bottomBar.animate()
                    .translationY(0.0F)
                    .setDuration(animate ? 260L : 0L)
                    .start();
        }

        // While a purchase is being finished, the button is dimmed to half opacity and this call
        // attaches no click filter.
        if (AppPreferences.isPurchaseEnd(getContext())) {
            continueMessage.setAlpha(0.5f);
            return;
        }

        // A new click filter is attached on each call that reaches here. It reads selectedItem
        // when tapped, not when bound.
        continueMessage.setAlpha(1f);

        new TouchFadeListener(continueMessage, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getContext() == null || billingManagerRef == null || selectedItem == null) return false;
                // A network type of 0 stops the tap with the error dialog before any purchase flow
                // starts.
                if (AppUtils.getNetworkType(getContext()) == 0) {
                    showError();
                    return false;
                }

                // A type-4 row is the points-based subscription. It requires the activity-state
                // check to pass (otherwise the login dialog shows), then a progress total of at
                // least priceAmount. Example: a total of 15,000 against a price of 20,000 shows
                // the message with both numbers and stops.
                if (selectedItem.getType() == 4) {
                    ProgressCalculator progressCalculator = new ProgressCalculator();
                    int[] totals = progressCalculator.getProgressCounts(getContext());

                    if (!AppUtils.checkActivityState(getContext())) {
                        showLoginDialog();
                        return false;
                    }

                    if (totals[0] < priceAmount) {
                        new MessageDialog().showTitledMessage(getContext(),
                                getResources().getString(StringIds.d3),
                                getResources().getString(StringIds.i3,
                                        String.valueOf(priceAmount),
                                        String.valueOf(totals[0])));
                        return false;
                    }

                    if (AppUtils.getNetworkType(getContext()) == 0) {
                        showError();
                        return false;
                    }

                    // The confirmation names the course and its count. Only the secondary button
                    // starts "subscribe" for that course; the primary one just closes the dialog.
                    MessageDialog2 dlg2 = new MessageDialog2(getContext());
                    String lString = selectedItem.getPurchaseState().getName();
                    String tString = String.valueOf(selectedItem.getPurchaseState().getCount());

                    dlg2.showSimple(getResources().getString(StringIds.d3),
                            getResources().getString(StringIds.b3, lString, tString),
                            getResources().getString(StringIds.a3),
                            getResources().getString(StringIds.c3),
                            true);
                    dlg2.setChoiceListener(new MessageDialog2.ChoiceListener() {

                        @Override
                        public boolean onPrimary() {
                            return false;
                        }

                        @Override
                        public boolean onSecondary() {
                            startSubscriptionAction(selectedItem.getPurchaseState().getCourseId(), "subscribe");
                            return false;
                        }
                    });
                } else if (selectedItem.getOffer() != null) {
                    // The family check and the product id are captured before the flow starts,
                    // because the listener runs later and selectedItem may change by then.
                    boolean isFamilyOffer = selectedItem.getOffer().getProductId().equals("com.fel.one.family") || selectedItem.getOffer().getProductId().equals("com.fel.all.family");
                    String productId = selectedItem.getOffer().getProductId();

                    // The purchase flow starts before the listener is attached. The listener set
                    // here handles the result of this purchase.
                    billingManagerRef.get().startPurchaseCheck(getActivity(), selectedItem.getOffer());
                    billingManagerRef.get().setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onPurchase(Purchase purchase) {
                            if (getContext() == null) return;

                            if (isFamilyOffer) {
                                // After a family purchase, the yearly free-trial purchase token is
                                // saved as the family offer id, so the done listener can open
                                // family sharing later. Any other purchase clears the saved id.
                                String offerId = SubscriptionManager.getInstance(getActivity()).getProductById(productId).getState().getYearlyFreeTrial().getPurchaseToken();
                                if (offerId != null && !offerId.isEmpty())
                                    AppPreferences.setFamilySubscriptionOfferId(getActivity(), offerId);
                            } else {
                                AppPreferences.setFamilySubscriptionOfferId(getActivity(), "");
                            }
                            rebuildList();
                            EventBus.getDefault().post(new GameEvent(23));
                        }

                        @Override
                        public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
                            if (billingResult != null) billingResult.getDebugMessage();
                        }
                    });
                } else {
                    // A lifetime row buys its product. For a row marked offer-selectable, when the
                    // promo manager has a product id, it buys the matching offer's product
                    // instead.
                    ProductPurchase flowerSubscription = selectedItem.getLifetimeProduct().getProduct();
                    if (selectedItem.isOfferSelectable()) {
                        String offerId = new app.notify.SubscriptionManager(getContext()).getProductId();
                        if (offerId != null) {
                            flowerSubscription = selectedItem.getOfferByProduct(offerId).getProduct();
                        }
                    }

                    flowerSubscription.getProductId();
                    billingManagerRef.get().startLifetimePurchase(getActivity(), flowerSubscription);
                    billingManagerRef.get().setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onPurchase(Purchase purchase) {
                            rebuildList();
                            EventBus.getDefault().post(new GameEvent(23));
                        }

                        @Override
                        public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
                            if (getContext() == null) return;
                            // A failure result carrying response code 0 (the billing library's OK
                            // code) shows a message. Other failures stay silent.
                            if (billingResult != null && billingResult.getResponseCode() == 0) {
                                new MessageDialog().showTitledMessage(getContext(),
                                        getString(StringIds.Fl),
                                        getString(StringIds.El));
                            }
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds the list once the subscription manager reports it is done.
     */
    private void registerPurchaseCallback() {
        billingRef.get().setDoneListener(new SubscriptionManager.DoneListener() {
            @Override
            public void onFinished() {
                AppPreferences.isPurchaseEnd(getContext());
                // Cancels the delayed overlay that unsubscribe and resubscribe actions show.
                hideOverlay();

                // The purchase-end flag is consumed here by clearing it. When the trial helper is
                // free, dialog 1 shows, and its action rebuilds the list and opens family sharing
                // if a family offer id was saved; the id is cleared before openDocument, so it
                // opens once. Otherwise the list is rebuilt at once.
                if (AppPreferences.isPurchaseEnd(getContext())) {
                    AppPreferences.setPurchaseEnd(getContext(), false);

                    if (trialHelper != null && !trialHelper.isDialogShowing()) {
                        trialHelper.showLanguageDialog(1);
                        trialHelper.setListener(new LanguageDialogHelper.ActionCallback() {
                            @Override
                            public void onAction() {
                                rebuildList();
                                renderPastPurchases();

                                String offerId = AppPreferences.getFamilySubscriptionOfferId(getActivity());
                                if (!offerId.isEmpty()) {
                                    AppPreferences.setFamilySubscriptionOfferId(getActivity(), "");
                                    openDocument(offerId);
                                }
                            }
                        });
                    } else {
                        rebuildList();
                        renderPastPurchases();
                    }
                } else {
                    rebuildList();
                    renderPastPurchases();
                }
            }
        });
    }

    /**
     * The host must be a MainActivity. The work is posted to the UI thread because billing and
     * server callbacks call this method. The check is repeated inside because the view can be
     * destroyed before the runnable runs.
     */
    private void rebuildList() {
        if (rootView == null || !(getContext() instanceof MainActivity)) return;

        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView == null || getContext() == null) return;

                // The selection is reset before building, so updateBottomBar hides the bar unless
                // a builder preselects a row.
                selectedItem = null;
                updateTabs();
                hideLoading();

                ArrayList<StoreItem> list;

                if (selectedTab == 1) {
                    list = buildOneTabItems();
                } else {
                    list = buildAllTabItems();
                }

                RecyclerView recycler = (RecyclerView) rootView.findViewById(ResourceIds.Cl);
                list.size();

                // Creating the adapter also sets the layout manager and the item listeners. Later
                // rebuilds only swap the items, keeping the listeners and the selected position
                // the adapter holds.
                if (adapter == null) {
                    adapter = new StoreAdapter(getContext(), list);
                    recycler.setLayoutManager(new LinearLayoutManager(getContext()));
                    recycler.setAdapter(adapter);

                    adapter.setItemListener(new StoreAdapter.ItemListener() {

                        @Override
                        public void onItemAction(StoreItem item, int position) {

                            if (adapter == null) return;

                            if (item.getOffer() != null) {
                                item.getOffer().getProductId();
                            } else if (item.getPurchaseState() != null) {
                                item.getPurchaseState().getName();
                            } else {
                                item.getLifetimeProduct().getProduct().getOneTimeOffer().getProductId();
                            }

                            // A tapped row becomes the selection, and the bar is rebound with a
                            // slide animation.
                            adapter.setSelectedPosition(position);
                            selectedItem = item;
                            updateBottomBar(true);
                        }

                        @Override
                        public void onDocumentOpen(String offerId) {
                            // Family-sharing documents open only when the host is an
                            // AuthOnboardingActivity and an offer id was given.
                            if (getActivity() instanceof AuthOnboardingActivity && offerId != null) {
                                openDocument(offerId);
                            }
                        }

                        @Override
                        public void onStateAction(PurchaseState purchaseState) {
                            // State 6 asks for confirmation and unsubscribes on the primary
                            // button. State 7 resubscribes at once. Other states do nothing.
                            if (purchaseState.getState() == 6) {

                                MessageDialog2 dlg2 = new MessageDialog2(getContext());
                                dlg2.showSimple(getResources().getString(StringIds.h3),
                                        getResources().getString(StringIds.f3, purchaseState.getName()),
                                        getResources().getString(StringIds.e3),
                                        getResources().getString(StringIds.g3),
                                        false);
                                dlg2.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                    @Override
                                    public boolean onPrimary() {
                                        startSubscriptionAction(purchaseState.getCourseId(), "unsubscribe");
                                        return false;
                                    }

                                    @Override
                                    public boolean onSecondary() {
                                        return false;
                                    }
                                });
                            } else if (purchaseState.getState() == 7) {
                                startSubscriptionAction(purchaseState.getCourseId(), "resubscribe");
                            }
                        }
                    });
                } else {
                    adapter.setItems(list);
                }

                // The bar is rebound after every rebuild, so its text and action match the
                // preselected row, or it hides when there is none.
                updateBottomBar(true);

                ConstraintLayout root = rootView.findViewById(ResourceIds.Aa);
                if (root != null) {

                    View view;
                    view = root.findViewById(ResourceIds.wa);

                    // While the purchase-end flag is set, a loading animation covers the recycler.
                    // Its 0-by-0 params, constrained on all four edges to the recycler, make it
                    // take the recycler's bounds. The view is looked up by id before inflating,
                    // and it is removed once the flag is clear.
                    if (AppPreferences.isPurchaseEnd(getContext())) {
                        if (view == null) {
                            view = LayoutInflater.from(getContext()).inflate(ResourceIdsPrimary.resIdSmallM3, null, false);

                            ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(0, 0);
                            param.topToTop = ResourceIds.Cl;
                            param.startToStart = ResourceIds.Cl;
                            param.bottomToBottom = ResourceIds.Cl;
                            param.endToEnd = ResourceIds.Cl;

                            LottieAnimationView loadingView = view.findViewById(ResourceIds.za);
                            if (loadingView != null) {
                                loadingView.setAnimation(AppUtils.getLoadingAnimationName(getContext()));
                            }
                            root.addView(view, param);
                        }
                    } else {
                        if (view != null)
                            root.removeView(view);
                    }
                }
            }
        });
    }

    /**
     * Refreshes the tab labels, colors, typefaces, flag and widths from the active-subscription
     * result, and rebinds both tab buttons. rebuildList calls it on every rebuild.
     */
    private void updateTabs() {
        if (getContext() == null || rootView == null) return;

        int[] result = billingRef.get().findActiveSubscription(getContext());

        // The array from findActiveSubscription: a non-zero first value shows the active view. A
        // zero second value together with a non-zero third sets haveSubNotActive.
        boolean haveSubNotActive = result[1] == 0 && result[2] != 0;

        View activeView = rootView.findViewById(ResourceIds.Al);
        if (activeView != null) {
            activeView.setVisibility(result[0] != 0 ? View.VISIBLE : View.GONE);
        }

        LinearLayout flTabLayout = rootView.findViewById(ResourceIds.kl);
        LinearLayout tabPickCourse = rootView.findViewById(ResourceIds.cc);
        TextView tvPickCourse = rootView.findViewById(ResourceIds.g9);
        TextView tvPickAll = rootView.findViewById(ResourceIds.N);

        View btnPickCourse = rootView.findViewById(ResourceIds.Ce);
        View btnPickAll = rootView.findViewById(ResourceIds.M);

        ImageView ivFlag = rootView.findViewById(ResourceIds.e6);
        // The course tab shows the stored course's name. The all tab's title inserts the available
        // "courses" count from preferences.
        String tabCourseName = AppUtils.getLanguageName(getContext(), AppUtils.getOrCreateStoredValue(getContext()));
        String tabAllTitle = getResources().getString(StringIds.cj, String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses")));

        tvPickCourse.setText(tabCourseName);
        tvPickAll.setText(tabAllTitle);

        tvPickCourse.setTextColor(ColorUtils.getColor(getContext(), selectedTab == 1 ? ColorIds.s0 : ColorIds.w0));
        tvPickAll.setTextColor(ColorUtils.getColor(getContext(), selectedTab == 2 ? ColorIds.s0 : ColorIds.w0));

        tvPickCourse.setTypeface(selectedTab == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tvPickAll.setTypeface(selectedTab == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        int flagId = AppUtils.getDrawableIdOrTransparent(getContext(), "flag_" + AppUtils.getOrCreateStoredValue(getContext()));
        ivFlag.setImageResource(flagId);
        ivFlag.setVisibility(selectedTab == 1 ? View.VISIBLE : View.INVISIBLE);

        // Each tab button sets selectedTab, drops the adapter so rebuildList creates a new one,
        // and animates the highlight. updateTabStyles runs first and uses only its argument, not
        // selectedTab.
        new TouchFadeListener(btnPickCourse, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                updateTabStyles(0f);
                selectedTab = 1;
                adapter = null;
                rebuildList();
                return false;
            }
        });

        new TouchFadeListener(btnPickAll, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                updateTabStyles(1f);
                selectedTab = 2;
                adapter = null;
                rebuildList();
                return false;
            }
        });

        // The buttons are bound before this check, so the taps still work when the layout lacks
        // the views needed for the weights.
        if (tabPickCourse == null || flTabLayout == null || btnPickCourse == null || btnPickAll == null)
            return;

        LinearLayout.LayoutParams tabPickFlLayoutParams = (LinearLayout.LayoutParams) tabPickCourse.getLayoutParams();
        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) flTabLayout.getLayoutParams();
        LinearLayout.LayoutParams tabCourseParams = (LinearLayout.LayoutParams) btnPickCourse.getLayoutParams();
        LinearLayout.LayoutParams tabAllParams = (LinearLayout.LayoutParams) btnPickAll.getLayoutParams();

        // haveSubNotActive collapses the highlight and the course button and gives the tab row
        // weight 2; the all button keeps its weight. With the flag on, only the course button
        // keeps width and selectedTab is forced to 1. Otherwise the highlight gets weight 1 on the
        // all tab and 0 on the course tab.
        if (haveSubNotActive) {
            tabPickFlLayoutParams.weight = 0;
            btnParams.weight = 2;
            tabCourseParams.weight = 0;
        } else {
            if (AppUtils.isFlagEnabled(getContext())) {
                tabPickFlLayoutParams.weight = 0;
                btnParams.weight = 2;
                tabCourseParams.weight = 1;
                tabAllParams.weight = 0;
                selectedTab = 1;
            } else {
                tabPickFlLayoutParams.weight = selectedTab != 1 ? 1 : 0;
                btnParams.weight = 1;
                tabCourseParams.weight = 1;
            }
        }

        tabPickCourse.setLayoutParams(tabPickFlLayoutParams);
        flTabLayout.setLayoutParams(btnParams);
        btnPickCourse.setLayoutParams(tabCourseParams);
        btnPickAll.setLayoutParams(tabAllParams);
    }

    /**
     * Recolors the labels and animates the highlight's weight for position 0 (course tab) or 1
     * (all tab). It does nothing while the user owns lifetime or has a valid premium offer,
     * although the tab still switches and updateTabs restyles the labels.
     */
    private void updateTabStyles(float position) {
        if (rootView == null || getContext() == null) return;

        if (billingRef.get().getLifetimeProduct().isPresent()) return;
        if (billingRef.get().findPremiumProduct(false).getState().getOneTimeOffer().isValid())
            return;

        TextView tvPickCourse = rootView.findViewById(ResourceIds.g9);
        TextView tvPickAll = rootView.findViewById(ResourceIds.N);
        LinearLayout tabHighlight = rootView.findViewById(ResourceIds.cc);
        Context context = getContext();

        tvPickCourse.setTextColor(ColorUtils.getColor(context, position == 0f ? ColorIds.s0 : ColorIds.w0));
        tvPickAll.setTextColor(ColorUtils.getColor(getContext(), position == 1f ? ColorIds.s0 : ColorIds.w0));

        tvPickCourse.setTypeface(position == 0f ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tvPickAll.setTypeface(position == 1f ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        if (tabHighlight != null) {
            // Position 0 animates from 1 to 0, and position 1 from 0 to 1, over 450 ms. Each frame
            // reapplies the layout params so the new weight takes effect.
            float toWeight = position;
            float fromWeight = position != 1f ? 1f : 0f;

            ValueAnimator animator = ValueAnimator.ofFloat(fromWeight, toWeight);

            animator.setDuration(450L);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float currentValue = (Float) animation.getAnimatedValue();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabHighlight.getLayoutParams();
                    params.weight = currentValue;
                    tabHighlight.setLayoutParams(params);

                }
            });

            animator.start();
        }
    }

    /**
     * The primary button opens sign-in through MainActivity. The secondary one only closes the
     * dialog.
     */
    private void showRegisterDialog() {
        if (getContext() == null) return;

        MessageDialog2 dlg2 = new MessageDialog2(getContext());
        dlg2.showSimple(getResources().getString(StringIds.Gj),
                getResources().getString(StringIds.Fj),
                getResources().getString(StringIds.Ej),
                getResources().getString(StringIds.Dj),
                false);

        dlg2.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openSignIn(true);
                }
                return false;
            }

            @Override
            public boolean onSecondary() {
                return false;
            }
        });
    }

    /**
     * Same layout as the register dialog, with the login texts. The primary button opens sign-in
     * and the secondary one does nothing; the points-based purchase shows it when the
     * activity-state check fails.
     */
    private void showLoginDialog() {
        if (getContext() == null) return;

        MessageDialog2 dlg2 = new MessageDialog2(getContext());
        dlg2.showSimple(getResources().getString(StringIds.J2),
                getResources().getString(StringIds.I2),
                getResources().getString(StringIds.H2),
                getResources().getString(StringIds.G2),
                false);

        dlg2.setChoiceListener(new MessageDialog2.ChoiceListener() {

            @Override
            public boolean onPrimary() {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openSignIn(true);
                }
                return false;
            }

            @Override
            public boolean onSecondary() {
                return false;
            }
        });
    }

    /**
     * Posts to the UI thread. The LoadingDialog is created once and reused for later "subscribe"
     * actions.
     */
    private void showLoading() {
        if (getContext() == null) return;
        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog();
                }
                loadingDialog.show(getContext());
            }
        });
    }

    /**
     * Closes the dialog only if it was ever created. rebuildList calls this on every rebuild.
     */
    private void hideLoading() {
        if (getContext() == null) return;
        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) loadingDialog.closeDialog();
            }
        });
    }

    private void hideOverlay() {
        if (getContext() == null) return;
        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) {
                    overlay.cancel();
                }
            }
        });
    }

    /**
     * Shown for a network type of 0 and nowhere else in this class.
     */
    private void showError() {
        if (getContext() != null) {
            new MessageDialog().showTitledMessage(getContext(), getResources().getString(StringIds.W6), getResources().getString(StringIds.V6));
        }
    }

    /**
     * Requires the host to be an AuthOnboardingActivity with a signed-in user; otherwise the
     * register dialog shows. An empty or null offer id shows an error message instead of the
     * sharing screen.
     */
    private void openDocument(String offerId) {
        if (getActivity() == null || !((AuthOnboardingActivity) getActivity()).isUserSignedIn()) {
            showRegisterDialog();
            return;
        }

        if (offerId == null || offerId.isEmpty()) {
            new MessageDialog().showTitledMessage(getContext(),
                    getResources().getString(StringIds.Z3),
                    "Something wrong with the document..."
            );
            return;
        }

        // Adds FamilySharingFragment over container Zb with custom animations and locks
        // navigation. On close, the store is refreshed through MainActivity. Because the host is
        // cast to both activity types, it must be a MainActivity that is also an
        // AuthOnboardingActivity.
        FamilySharingFragment fragment = new FamilySharingFragment();
        fragment.setSubscription(false, offerId);
        fragment.setCloseListener(new FamilySharingFragment.CloseListener() {
            @Override
            public void onClose() {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).refreshStore();
                }
            }
        });
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AnimRes.y,
                AnimRes.C);
        transaction.add(ResourceIds.Zb, fragment, null).commit();
        ((MainActivity) getActivity()).lockNavigation();
    }

    /**
     * Sends a points-based subscribe, unsubscribe or resubscribe to the server for one course.
     * canPurchase is cleared before the network check, so repeated taps are ignored until the
     * error listener runs. The list is refreshed later by the done listener, not here.
     */
    private void startSubscriptionAction(int courseId, String action) {
        if (getContext() == null || !canPurchase) return;

        canPurchase = false;

        if (AppUtils.getNetworkType(getContext()) == 0) {
            canPurchase = true;
            showError();
            return;
        }

        // "subscribe" shows the loading dialog. Unsubscribe and resubscribe show the delayed
        // overlay.
        if (action.equalsIgnoreCase("subscribe")) {
            showLoading();
        } else {
            showOverlay();
        }

        // The listener is set before the upload so that no answer is missed. A null errorText
        // means success: the action is logged and, for "subscribe", trial dialog 2 shows. A
        // non-null text closes both dialogs, shows the text, and unregisters the listener.
        billingRef.get().setErrorListener(new SubscriptionManager.ErrorListener() {
            @Override
            public void onError(String errorText) {
                canPurchase = true;
                if (errorText == null) {
                    if (getActivity() != null && getActivity() instanceof AuthOnboardingActivity) {
                        if (action.equalsIgnoreCase("subscribe")) {
                            ((AuthOnboardingActivity) getActivity()).logFlowerSubscribe(openFrom);
                        } else if (action.equalsIgnoreCase("unsubscribe")) {
                            ((AuthOnboardingActivity) getActivity()).logFlowerUnsubscribe(openFrom);
                        }
                    }

                    if (action.equalsIgnoreCase("subscribe") && trialHelper != null && !trialHelper.isDialogShowing()) {
                        trialHelper.showLanguageDialog(2);
                    }
                } else if (getContext() != null && adapter != null) {

                    hideLoading();
                    hideOverlay();

                    if (getContext() instanceof AuthOnboardingActivity) {
                        ((AuthOnboardingActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MessageDialog().showTitledMessage(getContext(),
                                        StoreCoursesFragment.this.getResources().getString(StringIds.p3),
                                        errorText
                                );
                            }
                        });
                    }

                    if (billingRef != null) {
                        billingRef.get().setErrorListener(null);
                    }
                }
            }
        });

        // "resubscribe" is uploaded as "subscribe". Other actions are passed through unchanged.
        billingRef.get().uploadFlowersSubscription(action.equalsIgnoreCase("resubscribe") ? "subscribe" : action, courseId);
    }

    /**
     * Public entry for the host to re-run updateBottomBar with animation, for example after state
     * changes outside this fragment.
     */
    public void refreshBottomBar() {
        updateBottomBar(true);
    }

    /**
     * States 2, 4 and 7 compare the offer with the full plan of the same length through AppUtils.
     * Any other state compares the offer's per-month price with the monthly plan, rounded to steps
     * of 5. Example: a 12-month offer of 48 (48,000,000 micros) is 4.0 a month; against a monthly
     * 10.0 that is 40%, 40 / 5 = 8, and 8 * 5 = 40, so the discount is 60.
     */
    private int calculateDiscountPercent(ProductPurchase.OfferDetail offerDetail, ProductPurchase product, int guestStatus) {
        int discount = 0;

        if (guestStatus == 2 || guestStatus == 4 || guestStatus == 7) {
            discount = AppUtils.calculateSubsDiscount(getContext(), offerDetail.getMonths() == 6 ? product.getSemiAnnual() : product.getYearly(), offerDetail);
        } else {
            float currentPriceMinAmount = offerDetail.getPriceAmountMicros() / 1000000.0f;
            float targetPriceMinAmount = product.getMonthly().getPriceAmountMicros() / 1000000.0f;
            float recalculatedCurrentPriceMinAmount = currentPriceMinAmount / offerDetail.getMonths();
            discount = 100 - Math.round(((recalculatedCurrentPriceMinAmount / targetPriceMinAmount) * 100f) / 5f) * 5;
        }

        return discount;
    }

    public String formatAmount(int amount) {
        // Example: 20000 becomes "20 000". English symbols fix the digits, and only the grouping
        // separator is replaced with a space.
        DecimalFormat decimalFormat = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(symbols);

        // Format the number
        return decimalFormat.format(amount);
    }

    /**
     * Returns the first matching title, or an empty string when there is no row or the cursor is
     * null. The cursor is always closed, and the two ids are joined into the SQL text as numbers.
     */
    public String queryLanguageTitle(Context context, int languageFrom, int languageTo) {
        Cursor c = CoursesDatabase.getInstance(context).rawQuery("Select LanguageTitle from LanguageTranslations where LanguageIDFrom = " + languageFrom + " and LanguageIDTo = " + languageTo);
        String title = "";
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                title = c.getString(0);
            }
            c.close();
        }

        return title;
    }
}
