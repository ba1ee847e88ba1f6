/*
 * Decides which subscription or lifetime offer, if any, to present, starts offers, and keeps their
 * progress in AppPreferences. getSubscriptionState ranks the inherited offer checks into a single
 * integer state. getProductDetails, getLifetimeProductId, checkPrimaryOffer and
 * checkSecondaryOffer branch on that state. resolveSubscription and buildOfferProduct pick a
 * concrete product from remote-config offer lists and the cached LevelSession returned by the
 * billing singleton. The start methods call clearOffers and then write an offer value, a start
 * timestamp and an opened flag; showOfferDialog queries billing and, once data loads, adds an
 * offer fragment or reports completion through the callback in callbackHolder.
 */
package app.notify;

import android.content.Context;

import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.media.RemoteConfigReader;
import app.model.Slot;
import app.progress.model.LevelSession;
import app.res2.IntegerRes;
import onboarding.OfferFragment3;
import onboarding.OfferFragmentTrial;
import onboarding.OfferPagerFragment;

/**
 * The offer checks called here, such as isOfferActive and isTrialActive, and the context field
 * come from OfferChecker rather than this class.
 */
public class SubscriptionManager extends OfferChecker {

    /**
     * Called when showOfferDialog ends without adding a fragment: on a billing error, or when the
     * loaded data has the wrong size or a null first item.
     */
    public interface Callback2 {
        void onFinished();
    }

    /**
     * The billing listeners in showOfferDialog read the callback from this holder when billing
     * answers, so a callback set after the query was sent is still the one they call.
     */
    public static class CallbackHolder {
        public Callback2 callback;
    }

    /**
     * Null until setCallback or getOrCreateCallbackHolder runs; every listener checks it and its
     * callback for null before calling.
     */
    public CallbackHolder callbackHolder;

    /**
     * Stores the context in the inherited field; resolveSubscription returns null while it is
     * null, and the other methods that use the field pass it on without checking it.
     */
    public SubscriptionManager(Context context) {
        super();
        this.context = context;
    }



    /**
     * True when either the stored show day or the skip days is zero, meaning no skip is recorded;
     * otherwise true only once more than skipDays * offerFrequency days have passed since the show
     * day. Example: show day 100, skipDays 2, frequency 7 gives a window of 14, so day 114 returns
     * false and day 115 returns true.
     */
    public final boolean isOfferWindowPassed(Context context, int offerType, int offerFrequency) {
        int skipDays = AppPreferences.getSkipShakeDays(context, offerType);
        int showDay = AppPreferences.getShakeShowDay(context, offerType);
        if (showDay != 0 && skipDays != 0) {
            return AppUtils.getTodayDayNumber() - showDay > skipDays * offerFrequency;
        }
        return true;
    }

    /**
     * Picks the dashboard upgrade offer. A revert-trial start day equal to today wins outright.
     * Otherwise it needs the remote upgrade-ad flag, a cached star value of -1 or 2, and either
     * the enabled flag or no access to another course. Returns null when any gate fails, when no
     * offers are configured, when none survive filtering, or when the stored offer name matches no
     * case in the final switch.
     */
    public ProductPurchase.OfferDetail resolveSubscription() {

        if (context == null) {
            return null;
        }

        // Checked before the remote-config gate, so on that day the yearly free trial is returned
        // whatever the stars or the stored offer are.
        if (AppPreferences.getRevertTrialStartDay(context) == AppUtils.getTodayDayNumber()) {
            return app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearlyFreeTrial();
        }

        RemoteConfigReader remoteConfigReader = new RemoteConfigReader();

        if (remoteConfigReader.isUpgradeAdShown(context)) {

            LevelSession levelSession = app.billing.SubscriptionManager.getInstance(context).getCachedStatus(AppUtils.getOrCreateStoredValue(context));
            levelSession.getStars();

            // Only star values -1 and 2 pass both this test and the one below.
            if (levelSession.getStars() != 3 && levelSession.getStars() != 0 &&
                    levelSession.getStars() != 1 && levelSession.getStars() != 5) {

                // Either the enabled flag or the lack of access to another course lets the offer
                // list be read.
                boolean hasPayLogs = AppUtils.isFlagEnabled(context) || !app.billing.SubscriptionManager.getInstance(context).hasOtherCourseAccess();

                if (hasPayLogs) {
                    if (levelSession.getStars() == -1 || levelSession.getStars() == 2) {

                        ArrayList<String> availableUpgradeOffers = new RemoteConfigReader().getAvailableUpgradeOffers(context);

                        // An empty remote list ends here, before the stored offer is even read.
                        if (availableUpgradeOffers.isEmpty()) {
                            return null;
                        }

                        // Set when any stored purchase matches one of the listed subscription ids,
                        // ignoring case; it decides which yearly variants are dropped below.
                        boolean hasOnePurchase = false;
                        Set<String> purchases = AppPreferences.getAllUserPurchases(context);
                        // A null purchase set counts as no matching purchase.
                        if (purchases != null) {
                            Iterator<String> stringIterator = purchases.iterator();
                            while (stringIterator.hasNext()) {
                                String purchase = stringIterator.next();
                                if (purchase.equalsIgnoreCase("com.fel.one.subscription")
                                        || purchase.equalsIgnoreCase("com.fel.all.subscription")
                                        || purchase.equalsIgnoreCase("com.fel.one.family")
                                        || purchase.equalsIgnoreCase("com.fel.all.family")
                                        || purchase.equalsIgnoreCase("com.fel.all.subscription.1month.trial")
                                        || purchase.equalsIgnoreCase("com.fel.all.subscription.12month")
                                        || purchase.equalsIgnoreCase("com.fel.one.subscription.12month")) {
                                    hasOnePurchase = true;
                                    break;
                                }
                            }
                        }

                        // The offer is picked at random once and then remembered
                        String startedOffer = AppPreferences.getAdOfferDashboard(context);
                        // Filtering and the random pick happen only when nothing is stored yet;
                        // after that the stored name is reused on later calls even if it is no
                        // longer in the remote list, as long as the list is not empty.
                        if (startedOffer == null) {
                            int lifetimeOfferIndex = AppPreferences.getAdOfferDashboardSession(context);
                            // Iterates from the end so that removing index j does not shift items
                            // still to be visited. The plain lifetime offer is dropped when the
                            // stored session index is 3, and the 30-off lifetime when it is not,
                            // so at most one of the two survives. Purchasers lose the yearly trial
                            // variants; everyone else loses the non-trial yearly ones.
                            for (int j = availableUpgradeOffers.size() - 1; j >= 0; j--) {
                                if (availableUpgradeOffers.get(j).equalsIgnoreCase("one_lifetime")) {
                                    if (lifetimeOfferIndex == 3) availableUpgradeOffers.remove(j);
                                } else if (availableUpgradeOffers.get(j).equalsIgnoreCase("one_lifetime_30")) {
                                    if (lifetimeOfferIndex != 3) availableUpgradeOffers.remove(j);
                                } else if (hasOnePurchase) {
                                    if (availableUpgradeOffers.get(j).equalsIgnoreCase("one_12_month_trial") || availableUpgradeOffers.get(j).equalsIgnoreCase("one_12_month_family_trial")) {
                                        availableUpgradeOffers.remove(j);
                                    }
                                } else {
                                    if (availableUpgradeOffers.get(j).equalsIgnoreCase("one_12_month") || availableUpgradeOffers.get(j).equalsIgnoreCase("one_12_month_family")) {
                                        availableUpgradeOffers.remove(j);
                                    }
                                }
                            }

                            // If filtering emptied the list, nothing is stored, so the next call
                            // filters again from scratch and this call returns null.
                            if (!availableUpgradeOffers.isEmpty()) {
                                // Shuffling and taking the first item picks one remaining offer at
                                // random.
                                Collections.shuffle(availableUpgradeOffers);
                                startedOffer = availableUpgradeOffers.get(0);
                                AppPreferences.setAdOfferDashboard(context, startedOffer);
                            }
                        }
                        if (startedOffer != null) {
                            // A stored name with no case here falls through to the final null and
                            // stays stored.
                            switch (startedOffer) {
                                case "one_12_month_family":
                                    return app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.family").getYearly();
                                case "one_12_month":
                                    return app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly();
                                case "one_lifetime_30":
                                    return app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff30().getProduct().getOneTimeOffer();
                                case "one_lifetime":
                                    return app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getProduct().getOneTimeOffer();
                                case "one_12_month_family_trial":
                                    return app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.family").getYearlyFreeTrial();
                                case "one_12_month_trial":
                                    return app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearlyFreeTrial();
                            }
                        }
                    }
                }

            }
        }

        return null;
    }




    /**
     * Deep-link SKU from preferences; it is used as the offer code for states 2 and 3 in
     * getProductDetails and as the prefix test in isOfferPrimaryActive and isOfferSecondaryActive.
     */
    public String getProductId() {
        return AppPreferences.getDeepLinkSku(context);
    }

    /**
     * Chooses the lifetime SKU for the current state. State 1 uses the deep-link SKU. State 5 asks
     * the billing manager for a lifetime SKU built from the one-course value with true when that
     * value is non-zero, else from the general value with false. Every other case, including state
     * 5 with both values zero, returns the fixed 30-off lifetime id.
     */
    public String getLifetimeProductId() {

        int subscriptionState = getSubscriptionState();

        if (subscriptionState == 1) {
            return AppPreferences.getDeepLinkSku(context);
        }

        if (subscriptionState == 5) {
            int lifetimeOpened = AppPreferences.getOneSignalValue(context, "offer_lifetime_one");
            int lifetimeOpenedGeneral = AppPreferences.getOneSignalValue(context, "offer_lifetime");
            if (lifetimeOpened != 0 || lifetimeOpenedGeneral != 0) {
                return lifetimeOpened != 0
                        ? app.billing.SubscriptionManager.getInstance(context).getLifetimeSku(true, lifetimeOpened)
                        : app.billing.SubscriptionManager.getInstance(context).getLifetimeSku(false, lifetimeOpenedGeneral);
            }
        }

        return "com.fel.premium.lifetime.30off";
    }

    /**
     * Creates the holder on first use and returns that same instance on later calls.
     */
    public CallbackHolder getOrCreateCallbackHolder() {
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    /**
     * Returns the offer code for stored offer values in priority order. A positive one-course
     * discount comes first, else a positive general discount, either passed to getDiscountSku.
     * Next come the six-month code and then the trial code. It returns null when none of these
     * values is positive. Example: offer_one 0 and offer 30 gives getDiscountSku(30).
     */
    public String getOfferCode() {

        int discount = AppPreferences.getOneSignalValue(context, "offer_one");
        // Zero or negative one-course values fall back to the general discount key.
        if (discount <= 0) {
            discount = AppPreferences.getOneSignalValue(context, "offer");
        }

        if (discount > 0) {
            return app.billing.SubscriptionManager.getInstance(context).getDiscountSku(discount);
        }

        if (AppPreferences.getOneSignalValue(context, "offer6month") > 0) {
            return "m6d50";
        }

        if (AppPreferences.getOneSignalValue(context, "trial") > 0) {
            return "m12t7";
        }

        return null;
    }

    /**
     * Collapses the inherited offer checks into one code, tested in a fixed order so the first
     * true check wins: 1, 8, 2, 3, 5, 6, 4, 7, then 11 when the revert-trial day is today.
     * getProductDetails, getLifetimeProductId and the check methods branch on this code, so
     * reordering the tests changes which offer they use when several checks hold at once.
     */
    public int getSubscriptionState() {

        if (isOfferActive()) {
            return 1;
        }

        if (isPremiumActive()) {
            return 8;
        }

        if (isPremiumOffer()) {
            return 2;
        }

        if (isDiscountActive()) {
            return 3;
        }

        if (isLifetimeActive()) {
            return 5;
        }

        if (isTrialActive()) {
            return 6;
        }

        if (isLongTermSubscription() || isLongTermOfferActive()) {
            return 4;
        }

        if (isPromoFlagActive()) {
            return 7;
        }

        if (AppPreferences.getRevertTrialStartDay(context) == AppUtils.getTodayDayNumber()) {
            return 11;
        }

        // Reached only when every check above is false; building the offer here runs the full
        // buildOfferProduct, which can overwrite the stored offer index.
        int offerType = getOfferType(context);

        ProductPurchase.OfferHolder offerHolder = buildOfferProduct(context, offerType);

        boolean isPeriodPassed = false;

        if (offerHolder != null) {
            // duration is today's day number minus the show day stored for this offer type; only
            // zero or a negative value, meaning the show day is today or later, lets states 9 and
            // 10 through.
            int duration = AppUtils.getTodayDayNumber() - AppPreferences.getShakeShowDay(context, offerType);
            isPeriodPassed = duration <= 0;
        }

        if (offerHolder != null && isPeriodPassed) {
            // 10 for a lifetime product and 9 otherwise; checkSecondaryOffer treats 10 as started.
            if (offerHolder.getOffer().isLifetime()) {
                return 10;
            }
            return 9;
        }


        // None of the checks above held, and no periodic offer applies today.
        return 0;

    }



    /**
     * Derives the offer type from the cached session before building the product.
     */
    public ProductPurchase.OfferHolder resolveOfferProduct(Context context) {
        return buildOfferProduct(context, getOfferType(context));
    }

    /**
     * Builds the discounted product for an offer type. It needs a non-zero type, a non-null
     * context, a platform integer other than 1, a supported country, at least two app sessions and
     * a passed offer window. The stored index then selects an id from the remote list. Unknown
     * ids, out-of-range indexes and products without a price all give null.
     */
    public ProductPurchase.OfferHolder buildOfferProduct(Context context, int offerType) {
        ProductPurchase.OfferHolder result = null;

        if (offerType != 0) {
            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();

            if (context != null) {
                int subscriptionPlatformType = context.getResources().getInteger(IntegerRes.integerResId);
                // A platform integer of 1 or an unsupported country blocks the offer, and so does
                // an app session count below 2.
                boolean isShakeAllowed = subscriptionPlatformType != 1 && remoteConfigReader.isCountrySupported(context, AppPreferences.getCountryCode(context));
                if (isShakeAllowed && AppPreferences.getAppSessionCount(context) >= 2) {

                    int offerFrequency = remoteConfigReader.getShakeOfferFrequency(context, offerType);
                    ArrayList<String> offerIds = remoteConfigReader.getShakeOfferIds(context, offerType);

                    AppPreferences.getShakeOfferIndex(context, offerType);
                    AppPreferences.getSkipShakeDays(context, offerType);
                    AppPreferences.getShakeShowDay(context, offerType);

                    boolean isPeriodPassed = isOfferWindowPassed(context, offerType, offerFrequency);

                    if (isPeriodPassed) {
                        int date = offerIds.size();
                        long days = TimeUnit.MILLISECONDS.toDays(AppUtils.getCurrentTime() - AppPreferences.getFirstStartAppTimestamp(context));

                        AppPreferences.getFirstStartAppTimestamp(context);
                        if (!offerIds.isEmpty()) {
                            int shakeShowDay = AppPreferences.getShakeShowDay(context, offerType);
                            // Example: show day 200 and frequency 7 copy the stored show index
                            // into the offer index from day 207 on; on day 206 the old index
                            // stays.
                            if (shakeShowDay > 0 && AppUtils.getTodayDayNumber() - shakeShowDay >= offerFrequency) {
                                AppPreferences.setShakeOfferIndex(context, offerType, AppPreferences.getShakeOfferShowIndex(context, offerType));
                            }

                            // A negative stored index is clamped to 0; an index past the end of
                            // the list yields no product.
                            int offerIndex = Math.max(0, AppPreferences.getShakeOfferIndex(context, offerType));

                            if (offerIndex < offerIds.size()) {

                                String offerId = offerIds.get(offerIndex);
                                // Each id maps to either a lifetime tier or the yearly one-course
                                // product, and the numeric suffix selects the matching discount
                                // getter.
                                switch (offerIds.get(offerIndex)) {
                                    case "one_lifetime_10":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff10().getProduct());
                                        break;
                                    case "one_12_month_10":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly10Off());
                                        break;
                                    case "one_lifetime_20":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff20().getProduct());
                                        break;
                                    case "one_12_month_20":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly20Off());
                                        break;
                                    case "one_lifetime_30":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff30().getProduct());
                                        break;
                                    case "one_12_month_30":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly30Off());
                                        break;
                                    case "one_lifetime_40":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff40().getProduct());
                                        break;
                                    case "one_12_month_40":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly40Off());
                                        break;
                                    case "one_lifetime_50":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff50().getProduct());
                                        break;
                                    case "one_12_month_50":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly50Off());
                                        break;
                                    case "one_lifetime_60":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff60().getProduct());
                                        break;
                                    case "one_12_month_60":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly60Off());
                                        break;
                                    case "one_lifetime_70":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).getActiveLifetimeStatus().getOff70().getProduct());
                                        break;
                                    case "one_12_month_70":
                                        result = new ProductPurchase.OfferHolder(app.billing.SubscriptionManager.getInstance(context).loadProductDetails("com.fel.one.subscription").getYearly70Off());
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Checked after the switch so that a product without a price is never returned.
        if (result != null && result.getOffer().hasPrice()) {
            return result;
        }

        return null;
    }

    /**
     * Derives the offer type from the cached session. It returns 0 when the user has access to
     * another course, or when the stars are neither -1 nor 2 nor a 1 with non-zero id and no
     * family plan. Stars -1 or 2 give 1 only if subscribed, otherwise 0. Stars 1 give 3 when
     * ending soon, else 2 with fewer than 12 hints, else 4.
     */
    public int getOfferType(Context context) {
        app.billing.SubscriptionManager subscriptionsManager = app.billing.SubscriptionManager.getInstance(context);

        LevelSession levelSession = subscriptionsManager.getCachedStatus(AppUtils.getOrCreateStoredValue(context));

        boolean hasOtherCourseAccess = subscriptionsManager.hasOtherCourseAccess();

        boolean isSessionEnd = levelSession.getStars() == -1 || levelSession.getStars() == 2;
        boolean isSessionFirst = levelSession.getStars() == 1 && levelSession.getId() != 0 && !levelSession.isFamilyPlan();

        if (!hasOtherCourseAccess && (isSessionEnd || isSessionFirst)) {

            if ((levelSession.getStars() == -1 || levelSession.getStars() == 2) && AppUtils.isSubscribed(context)) {
                return 1;
            }

            if (levelSession.getStars() == 1) {

                // Whether the remaining time is short enough for the last-chance offer
                boolean isEndingSoon = false;

                // With the flag enabled, ending soon means 3 minutes or less of duration minus
                // time spent; otherwise it means 21 days or less. Example: 30 days left is not
                // ending soon, but 20 days is. A negative remainder also counts as ending soon in
                // both branches.
                if (AppUtils.isMoldovaEnabled(context)) {
                    int currentMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(levelSession.getDuration() - levelSession.getTimeSpent());
                    if (currentMinutes <= 3) {
                        isEndingSoon = true;
                    }
                    levelSession.getDuration();
                    levelSession.getTimeSpent();
                } else {
                    int currentDays = levelSession.getStars() == -1 ? 0 : (int) TimeUnit.MILLISECONDS.toDays(levelSession.getDuration() - levelSession.getTimeSpent());
                    if (Math.max(0, currentDays) <= 21) {
                        isEndingSoon = true;
                    }
                }

                if (isEndingSoon) {
                    return 3;
                }

                if (levelSession.getHints() < 12) {
                    return 2;
                }

                return 4;
            }
        }

        return 0;
    }


    /**
     * Returns the subscription offer for the current state. States 2 and 3 look up the deep-link
     * product id, and states 4 and 6 the code from getOfferCode, both with the one-course flag
     * from isOneSubscriptionOffer. State 7 uses the promo offer of the all-course product. All
     * other states give null.
     */
    public ProductPurchase.OfferDetail getProductDetails() {

        int subscriptionState = getSubscriptionState();
        ProductPurchase.OfferDetail suggestedOffer = null;

        if (subscriptionState == 2 || subscriptionState == 3) {
            if (isOneSubscriptionOffer()) {
                return app.billing.SubscriptionManager.getInstance(context).getSubscriptionOffer(getProductId(), true);
            } else {
                return app.billing.SubscriptionManager.getInstance(context).getSubscriptionOffer(getProductId(), false);
            }
        } else if (subscriptionState == 4 || subscriptionState == 6) {
            if (isOneSubscriptionOffer()) {
                return app.billing.SubscriptionManager.getInstance(context).getSubscriptionOffer(getOfferCode(), true);
            } else {
                return app.billing.SubscriptionManager.getInstance(context).getSubscriptionOffer(getOfferCode(), false);
            }
        } else if (subscriptionState == 7) {
            suggestedOffer = app.billing.SubscriptionManager.getInstance(context).getProductById("com.fel.all.subscription").getState().getPromoOffer();
        }
        return suggestedOffer;
    }

    /**
     * True when any of the listed checks holds; the || chain stops at the first true one, and
     * checkPrimaryOffer computes getSubscriptionState again on each call.
     */
    public boolean shouldShowOffer() {

        checkPrimaryOffer();
        isSubscriptionOpened();
        isSubscriptionPurchase();
        isTrialActive();
        return checkPrimaryOffer() || isSubscriptionOpened() || isSubscriptionPurchase() || isTrialActive() || isPromoFlagActive();
    }

    /**
     * A subscription offer started by a push value (intro, six-month or family) is running.
     */
    public boolean isSubscriptionOpened() {
        return isIntroOfferActive() || isSixMonthOfferActive() || isFamilyOfferActive();
    }

    /**
     * The deep-link lifetime offer is running and is for all courses.
     */
    public boolean isOfferPrimaryActive() {
        return isOfferActive() && !getProductId().startsWith("com.fel.one.");
    }

    /**
     * The deep-link lifetime offer is running and is for one course.
     */
    public boolean isOfferSecondaryActive() {
        return isOfferActive() && getProductId().startsWith("com.fel.one.");
    }

    /**
     * For state 1 it applies the all-course deep-link test and for state 5 the inherited lifetime
     * check; every other state gives false.
     */
    public boolean checkPrimaryOffer() {
        boolean started = false;

        int subscriptionState = getSubscriptionState();
        if (subscriptionState == 1) {
            started = isOfferPrimaryActive();
        } else if (subscriptionState == 5) {
            started = isLifetimeOfferActive();
        }

        return started;
    }

    /**
     * Counterpart of checkPrimaryOffer for one course, with state 10, a lifetime periodic offer,
     * also counting as started.
     */
    public boolean checkSecondaryOffer() {
        boolean started = false;

        int subscriptionState = getSubscriptionState();
        if (subscriptionState == 1) {
            started = isOfferSecondaryActive();
        } else if (subscriptionState == 5) {
            started = isLifetimeOneOfferActive();
        } else if (subscriptionState == 10) {
            started = true;
        }

        return started;
    }

    /**
     * Supplies the one-course flag that getProductDetails passes to getSubscriptionOffer; the
     * deep-link comparison ignores case.
     */
    public boolean isOneSubscriptionOffer() {
        AppPreferences.getOneSignalValue(context, "offer_one");
        AppPreferences.getDeepLinkProductId(context);

        return AppPreferences.getOneSignalValue(context, "offer_one") > 0
                || AppPreferences.getDeepLinkProductId(context).equalsIgnoreCase("com.fel.one.subscription");
    }

    /**
     * Shows a two-product pager or a single offer fragment in containerId. products[0] is the
     * queried id and products[1] the offer code. When products[1] is in the supported list, both
     * are queried as in-app products; otherwise only products[0] is queried as a subscription and
     * products[1] chooses the fragment. Results arrive through the listener set on the
     * BillingManager instance just before each query call.
     */
    public void showOfferDialog(final AuthOnboardingActivity context, final int containerId, final String[] products) {
        final BillingManager manager = BillingManager.getInstance(context);
        List<String> skus = new ArrayList<>();

        if (AppUtils.isInSupportedList(products[1])) {

            manager.setInAppListener(new BillingManager.InAppListener() {
                @Override
                public void onError(String errorMessage) {
                    // An error only finishes the callback; no fragment is added.
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onFinished();
                    }
                }

                @Override
                public void onLoaded(final ArrayList dynamicItems) {
                    // Exactly two items are required, used as the pager's first and second
                    // product; any other count finishes the callback instead, unless the activity
                    // is finishing.
                    if (dynamicItems != null && dynamicItems.size() == 2 && !context.isFinishing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // clearOffers runs only once a fragment is about to be added, so a
                                // failed load leaves current offers in place.
                                clearOffers();
                                FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                                OfferPagerFragment offerPagerFragment = new OfferPagerFragment();
                                offerPagerFragment.setFirstProduct((ProductPurchase) dynamicItems.get(0));
                                offerPagerFragment.setSecondProduct((ProductPurchase) dynamicItems.get(1));
                                transaction.add(containerId, offerPagerFragment).commit();
                            }
                        });

                    } else if (!context.isFinishing() && callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onFinished();
                    }

                }
            });

            skus.add(products[0]);
            skus.add(products[1]);
            manager.queryInApp(skus);

        } else {

            manager.setSubscriptionCallback(new BillingManager.SubscriptionListener() {
                @Override
                public void onError(String errorMessage) {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onFinished();
                    }
                }

                @Override
                public void onLoaded(final ArrayList data) {
                    if (context != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first loaded item is used; a null item finishes the
                                // callback instead.
                                Slot item = (Slot) data.get(0);
                                if (item != null && !context.isFinishing()) {
                                    FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                                    // An offer code with no case here adds nothing and does not
                                    // call the callback.
                                    switch (products[1]) {
                                        case "m1t7":
                                        case "m3t7":
                                        case "m12t3":
                                        case "m12t7": {
                                            clearOffers();
                                            OfferFragmentTrial dialog = new OfferFragmentTrial();
                                            // m1t7 takes the monthly trial, m3t7 the quarterly one
                                            // and m12t3 the yearly three variant; any other code
                                            // in this group takes the standard yearly trial.
                                            dialog.setOffer(products[1].equalsIgnoreCase("m1t7") ?
                                                    item.getState().getMonthlyFreeTrial() : products[1].equalsIgnoreCase("m3t7") ?
                                                    item.getState().getQuarterlyFreeTrial() : products[1].equalsIgnoreCase("m12t3") ?
                                                    item.getState().getYearlyFreeTrial3() :
                                                    item.getState().getYearlyFreeTrial());
                                            transaction.add(containerId, dialog).commit();
                                        } break;
                                        case "m6d50":
                                            clearOffers();
                                            OfferFragment3 offer3 = new OfferFragment3();
                                            offer3.setPrimaryOffer(item.getState().getSemiAnnual());
                                            offer3.setSecondaryOffer(item.getState().getSemiAnnual50Off());
                                            transaction.add(containerId, offer3).commit();
                                        break;
                                        case "m12d10":
                                        case "m12d20":
                                        case "m12d30":
                                        case "m12d40":
                                        case "m12d50":
                                        case "m12d60":
                                        case "m12d70": {
                                            clearOffers();
                                            String code = products[1];
                                            String price = app.billing.SubscriptionManager.getInstance(SubscriptionManager.this.context).getSubscriptionOffer(products[1], item.getKey().equalsIgnoreCase("com.fel.one.subscription")).getFormattedPrice();
                                            OfferFragment3 offer = new OfferFragment3();
                                            offer.setPrimaryOffer(item.getState().getYearly());
                                            // The discounted offer is looked up by code, with the
                                            // one-course flag set when the loaded item's key is
                                            // the one-course subscription id, and is shown beside
                                            // the full yearly offer.
                                            offer.setSecondaryOffer(app.billing.SubscriptionManager.getInstance(SubscriptionManager.this.context).getSubscriptionOffer(products[1], item.getKey().equalsIgnoreCase("com.fel.one.subscription")));
                                            transaction.add(containerId, offer).commit();
                                        }break;
                                    }
                                } else if (!context.isFinishing() && callbackHolder != null && callbackHolder.callback != null) {
                                    callbackHolder.callback.onFinished();
                                }

                            }
                        });
                    }
                }
            });

            // Only products[0] is queried here; products[1] is used solely to choose the fragment
            // when data loads.
            manager.querySubscriptionById(products[0]);

        }
    }


    /**
     * Creates the holder if needed, so showOfferDialog's listeners see this callback even if it is
     * set after the query was sent.
     */
    public void setCallback(Callback2 callback) {
        CallbackHolder holder = getOrCreateCallbackHolder();
        holder.callback = callback;
    }

    /**
     * Stores value 50 and writes the shared timestamp that startOffer and startTrial also use, so
     * starting any of these overwrites the others' start time.
     */
    public void startSixMonthOffer() {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer6month", 50);
        long startTime = AppUtils.getCurrentTime();
        AppPreferences.setOneSignalTimestamp(context, startTime);
        AppPreferences.setOneSignalValue(context, "offer6month_opened", 0);
    }

    /**
     * Writes its own family timestamp instead of the shared one.
     */
    public void startFamilyOffer() {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer_family_one", 30);
        long time = AppUtils.getCurrentTime();
        AppPreferences.setFamilyOffer(context, time);
        AppPreferences.setOneSignalValue(context, "family_opened", 0);
    }

    /**
     * Stores the play-time value under the general lifetime key; startLifetimeOneOffer writes the
     * same timestamp and opened flag and differs only in the key.
     */
    public void startLifetimeOffer(int completePlayTimeInMinutes) {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer_lifetime", completePlayTimeInMinutes);
        long time = AppUtils.getCurrentTime();
        AppPreferences.setLifetimeOffer(context, time);
        AppPreferences.setOneSignalValue(context, "life_time_opened", 0);
    }

    public void startLifetimeOneOffer(int completePlayTimeInMinutes) {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer_lifetime_one", completePlayTimeInMinutes);
        long time = AppUtils.getCurrentTime();
        AppPreferences.setLifetimeOffer(context, time);
        AppPreferences.setOneSignalValue(context, "life_time_opened", 0);
    }

    /**
     * offerType is used directly as the preference key, for example "offer", which getOfferCode
     * reads.
     */
    public void startOffer(final String offerType, int completePlayTimeInMinutes) {
        clearOffers();
        AppPreferences.setOneSignalValue(context, offerType, completePlayTimeInMinutes);
        long startTime = AppUtils.getCurrentTime();
        AppPreferences.setOneSignalTimestamp(context, startTime);
        AppPreferences.setOneSignalValue(context, "opened", 0);
    }

    /**
     * Sets the opened flag to 1, unlike the other start methods, which set it to 0.
     */
    public void startTrial() {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "trial", 30);
        long startTime = AppUtils.getCurrentTime();
        AppPreferences.setOneSignalTimestamp(context, startTime);
        AppPreferences.setOneSignalValue(context, "trial_opened", 1);
    }

    /**
     * Runs startTrial and then resets the opened flag to 0, so the flag is the only difference
     * from startTrial.
     */
    public void restartTrial() {
        startTrial();
        AppPreferences.setOneSignalValue(context, "trial_opened", 0);
    }

}
