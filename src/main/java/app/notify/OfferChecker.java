/*
 * Decides whether time-limited purchase offers are currently available, each from a flag or
 * deep-link SKU plus a start time kept in AppPreferences. The offer checks accept a start time no
 * more than 24 hours (86,400,000 ms) before now. Once that window has passed, most of them clear
 * their own flag or deep-link offer, and inside it most also require isEligibleForOffer. Deep-link
 * SKUs are split three ways: isInSupportedList SKUs go through isOfferActive, other non-long-term
 * codes through isDiscountActive, and long-term codes through isLongTermOfferActive.
 */
package app.notify;

import android.content.Context;

import app.billing.SubscriptionManager;
import app.progress.model.LevelSession;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public abstract class OfferChecker {

    /**
     * Must be assigned before any method runs; every preference read and write goes through it.
     */
    public Context context;

    /**
     * Zeroes every offer flag and timestamp and clears the deep-link offer, so each check below
     * returns false until new values are stored.
     */
    public void clearOffers() {
        AppPreferences.setOneSignalValue(context, "offer", 0);
        AppPreferences.setOneSignalValue(context, "offer_one", 0);

        AppPreferences.setOneSignalValue(context, "trial", 0);
        AppPreferences.setOneSignalValue(context, "offer6month", 0);

        AppPreferences.setOneSignalValue(context, "offer_lifetime_one", 0);
        AppPreferences.setOneSignalValue(context, "offer_lifetime", 0);

        AppPreferences.setOneSignalValue(context, "offer_family_one", 0);
        AppPreferences.setDeepLinkOffer(context, null, 0L, null, 0);
        AppPreferences.setLifetimeOffer(context, 0L);
        AppPreferences.setOneSignalTimestamp(context, 0L);
        AppPreferences.setHotOffer(context, 0L);
        AppPreferences.setFamilyOffer(context, 0L);
    }

    /**
     * Example: a supported SKU stored 23 hours ago returns isEligibleForOffer(), while one stored
     * 25 hours ago is cleared and false is returned. An expired unsupported SKU is left for
     * isDiscountActive to clear.
     */
    public boolean isOfferActive() {
        String offer = AppPreferences.getDeepLinkSku(context);
        long time = AppPreferences.getDeepLinkOfferTime(context);

        if (offer != null && time > 0L) {
            // A start time in the future also counts as inside the window, since the difference is
            // then negative.
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;
            boolean isKnownSku = AppUtils.isInSupportedList(offer);

            if (isBefore24Hours) {
                return isEligibleForOffer() && isKnownSku;
            }

            if (isKnownSku) {
                AppPreferences.setDeepLinkOffer(context, null, 0L, null, 0);
            }
        }
        return false;
    }

    /**
     * Narrows isOfferActive to SKUs that AppUtils.isSkuKnown accepts.
     */
    public boolean isPremiumActive() {
        String sku = AppPreferences.getDeepLinkSku(context);
        if (sku == null) return false;

        return isOfferActive() && AppUtils.isSkuKnown(sku);
    }

    /**
     * Narrows isOfferActive to SKUs that AppUtils.isAvailableSku accepts.
     */
    public boolean isPremiumOffer() {
        String sku = AppPreferences.getDeepLinkSku(context);
        if (sku == null) return false;

        return isOfferActive() && AppUtils.isAvailableSku(sku);
    }

    public boolean isDiscountActive() {
        String offer = AppPreferences.getDeepLinkSku(context);
        long time = AppPreferences.getDeepLinkOfferTime(context);
        // The null check runs before isLongTermCode, whose String switch would throw
        // NullPointerException on null.
        if (offer != null && time > 0L && !isLongTermCode(offer)) {

            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;
            boolean isKnownSku = AppUtils.isInSupportedList(offer);

            if (isBefore24Hours) {
                return isEligibleForOffer() && !isKnownSku;
            }

            if (!isKnownSku) {
                AppPreferences.setDeepLinkOffer(context, null, 0L, null, 0);
            }
        }
        return false;
    }

    /**
     * True when a discount offer is active and the stored product id equals the all-subscription
     * id, ignoring case.
     */
    public boolean isSubscriptionPurchase() {
        String sku = AppPreferences.getDeepLinkSku(context);
        if (sku == null) return false;

        return isDiscountActive() && AppPreferences.getDeepLinkProductId(context).equalsIgnoreCase("com.fel.all.subscription");
    }

    /**
     * Same product-id test as isSubscriptionPurchase, applied to long-term offers.
     */
    public boolean isLongTermSubscription() {
        String sku = AppPreferences.getDeepLinkSku(context);
        if (sku == null) return false;

        return isLongTermOfferActive() && AppPreferences.getDeepLinkProductId(context).equalsIgnoreCase("com.fel.all.subscription");
    }


    /**
     * Of the four long-term codes only m12t7 and m12t3 can return true or be cleared on expiry;
     * m1t7 and m3t7 always return false and stay stored.
     */
    public boolean isLongTermOfferActive() {
        String offer = AppPreferences.getDeepLinkSku(context);
        long time = AppPreferences.getDeepLinkOfferTime(context);

        if (offer != null && time > 0L && isLongTermCode(offer)) {
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (isBefore24Hours) {
                return isEligibleForOffer() && (offer.equalsIgnoreCase("m12t7") || offer.equalsIgnoreCase("m12t3"));
            }

            if (offer.equalsIgnoreCase("m12t7") || offer.equalsIgnoreCase("m12t3")) {
                AppPreferences.setDeepLinkOffer(context, null, 0L, null, 0);
            }
        }
        return false;
    }

    /**
     * Uses its own family-offer timestamp; a set flag whose timestamp is still 0 counts as expired
     * and is cleared on the first call.
     */
    public boolean isFamilyOfferActive() {
        int familyActive = AppPreferences.getOneSignalValue(context, "offer_family_one");

        if (familyActive != 0) {
            long time = AppPreferences.getFamilyOffer(context);
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (!isBefore24Hours) {
                AppPreferences.setOneSignalValue(context, "offer_family_one", 0);
            }


            if (isBefore24Hours && isEligibleForOffer()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSixMonthOfferActive() {
        int monthActive = AppPreferences.getOneSignalValue(context, "offer6month");

        if (monthActive != 0) {
            // Shares this stored timestamp with isIntroOfferActive and isTrialActive, so storing a
            // newer one restarts the window for all three.
            long time = AppPreferences.getOneSignalTimestamp(context);
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (!isBefore24Hours) {
                AppPreferences.setOneSignalValue(context, "offer6month", 0);
            }

            if (isBefore24Hours && isEligibleForOffer()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the window result without isEligibleForOffer. On expiry one flag is cleared per
     * call, "offer" when set, otherwise "offer_one"; with both set, the first expired call clears
     * "offer" and the next clears "offer_one", each returning false.
     */
    public boolean isIntroOfferActive() {
        int offerValue = AppPreferences.getOneSignalValue(context, "offer");
        int offerOne = AppPreferences.getOneSignalValue(context, "offer_one");

        if (offerValue != 0 || offerOne != 0) {
            long time = AppPreferences.getOneSignalTimestamp(context);
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (!isBefore24Hours) {
                String field = offerValue == 0 ? "offer_one" : "offer";
                AppPreferences.setOneSignalValue(context, field, 0);
            }

            return isBefore24Hours;
        }
        return false;
    }

    public boolean isLifetimeActive() {
        // Short-circuits: when the one-time check is true, isLifetimeOfferActive is not run, so
        // its expired flag is not cleared in that call.
        return isLifetimeOneOfferActive() || isLifetimeOfferActive();
    }

    public boolean isLifetimeOfferActive() {
        int lifetimeValue = AppPreferences.getOneSignalValue(context, "offer_lifetime");
        if (lifetimeValue != 0) {
            // Both lifetime checks read the same lifetime timestamp.
            long time = AppPreferences.getLifetimeOffer(context);
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (!isBefore24Hours) {
                AppPreferences.setOneSignalValue(context, "offer_lifetime", 0);
            }

            if (isBefore24Hours && isEligibleForOffer()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLifetimeOneOfferActive() {
        int lifetimeOne = AppPreferences.getOneSignalValue(context, "offer_lifetime_one");
        if (lifetimeOne != 0) {
            long time = AppPreferences.getLifetimeOffer(context);
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (!isBefore24Hours) {
                AppPreferences.setOneSignalValue(context, "offer_lifetime_one", 0);
            }

            if (isBefore24Hours && isEligibleForOffer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hot-offer timestamp is its own flag: 0 means no offer, and expiry resets it to 0.
     */
    public boolean isPromoFlagActive() {
        long time = AppPreferences.getHotOffer(context);
        if (time != 0) {
            boolean isBefore24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;
            if (!isBefore24Hours) {
                AppPreferences.setHotOffer(context, 0L);
            }

            if (isBefore24Hours && isEligibleForOffer()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTrialActive() {
        int isOfferActive = AppPreferences.getOneSignalValue(context, "trial");

        if (isOfferActive != 0) {
            long time = AppPreferences.getOneSignalTimestamp(context);
            // isMoreThan24Hours is true while no more than 24 hours have passed; outside that
            // window the trial flag is cleared.
            boolean isMoreThan24Hours = (AppUtils.getCurrentTime() - time) <= 86400000L;

            if (!isMoreThan24Hours) {
                AppPreferences.setOneSignalValue(context, "trial", 0);
            }

            if (isMoreThan24Hours && isEligibleForOffer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against four codes, whereas isLongTermOfferActive compares them
     * ignoring case.
     */
    public final boolean isLongTermCode(String code) {
        switch (code) {
            case "m1t7":
            case "m3t7":
            case "m12t3":
            case "m12t7":
                return true;
        }
        return false;
    }

    /**
     * Most offer checks call this only inside their 24-hour window, so an expired offer never
     * reaches the subscription status lookup.
     */
    public final boolean isEligibleForOffer() {
        int courseID = AppUtils.getOrCreateStoredValue(context);
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        LevelSession dailyStatus = subscriptionManager.getCachedStatus(courseID);

        int subcriptionStatus = dailyStatus.getStars();
        int levelCompleted = dailyStatus.getHints();

        // Eligible only with a nonzero access kind (stars; 0 is lifetime) and a plan shorter than 12
        // months (hints holds the months); for example, 11 qualifies and 12 does not.
        return subcriptionStatus != 0 && levelCompleted < 12;
    }
}
