/*
 * Turns billing-library ProductDetails into one JSON record, keeps per-course purchase entries in
 * a "purchasedDetails" array inside that same record, and reads both back as OfferDetail views.
 * The ProductDetails constructor calls buildOfferJson once for each plan key, or once under
 * "details", and stores each result under its key. The lazy getters then wrap one key of
 * purchaseJson in an OfferDetail, which also merges in the purchase entry for the course.
 * purchaseJson is the state everything shares: addPurchasedDetail and setPurchasedDetails change
 * it and reset the cached OfferDetail fields, so the next getter call reads the new purchase data.
 */
package com.norvotix.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.ProductDetails;

public class ProductPurchase {

    /**
     * Set to -1 by the no-argument constructor. Passed to every OfferDetail built here, which uses
     * it to pick a purchase entry for this course or for course 0.
     */
    public final int courseId;
    /**
     * Holds the store fields, one sub-object per plan key (such as "m12" or "details"), and the
     * "purchasedDetails" array. The reference is final but its contents change. It is null only
     * after the no-argument constructor, and then most methods return blanks or defaults.
     */
    public final JSONObject purchaseJson;
    /**
     * This and the following OfferDetail fields are caches. Each is filled on the first call to
     * its getter and set back to null by addPurchasedDetail and setPurchasedDetails.
     */
    public OfferDetail monthlyOffer;
    public OfferDetail monthlyFreeTrialOffer;
    public OfferDetail quarterlyOffer;
    public OfferDetail quarterlyFreeTrialOffer;
    public OfferDetail semiAnnualOffer;
    public OfferDetail semiAnnual50OffOffer;
    public OfferDetail yearlyOffer;
    public OfferDetail yearlyFreeTrial3Offer;
    public OfferDetail yearlyFreeTrialOffer;
    public OfferDetail yearly10OffOffer;
    public OfferDetail yearly20OffOffer;
    public OfferDetail yearly30OffOffer;
    public OfferDetail yearly40OffOffer;
    public OfferDetail yearly50OffOffer;
    public OfferDetail yearly60OffOffer;
    public OfferDetail yearly70OffOffer;
    public OfferDetail yearlyPermanent25Offer;
    public OfferDetail yearlyPermanent25TrialOffer;
    public OfferDetail detailsOffer;
    public OfferDetail oneTimeOffer;

    /**
     * Blank purchase: getProductId returns "0", getProductType returns "", and every offer getter
     * yields an OfferDetail with empty fields.
     */
    public ProductPurchase() {
        courseId = -1;
        purchaseJson = null;
    }

    /**
     * Wraps the given JSON without copying it, so the purchase-detail methods below change the
     * caller's object too.
     */
    public ProductPurchase(int courseId, JSONObject purchaseJson) {
        this.courseId = courseId;
        this.purchaseJson = purchaseJson;
        Objects.toString(this.purchaseJson);
    }

    /**
     * Builds purchaseJson from the store details. Any failed put surfaces as a JSONException to
     * the caller.
     */
    public ProductPurchase(int courseId, ProductDetails productDetails) throws JSONException {
        this.courseId = courseId;
        purchaseJson = new JSONObject();
        purchaseJson.put("productId", productDetails.getProductId());
        purchaseJson.put("productType", productDetails.getProductType());
        purchaseJson.put("description", productDetails.getDescription());
        purchaseJson.put("name", productDetails.getName());
        purchaseJson.put("title", productDetails.getTitle());
        // Only the type "subs", in any case, takes the subscription branch; every other type is
        // treated as a one-time purchase.
        if (productDetails.getProductType().equalsIgnoreCase("subs")) {
            if (productDetails.getSubscriptionOfferDetails() != null) {
                // Products in AppUtils.getCombinedList get a single "details" entry. For them
                // buildOfferJson accepts offers through isEligibleOffer, not by base plan, so the
                // base plan "details" passed here does not have to match a real plan. This entry
                // is stored even when empty, unlike the entries from the loop below.
                if (AppUtils.getCombinedList().contains(productDetails.getProductId())) {
                    JSONObject jsonObject = buildOfferJson(productDetails, "details", "default");
                    purchaseJson.put("details", jsonObject);
                } else {
                    // Each entry: JSON key, base plan, offer
                    ArrayList<String[]> offersBuilds = new ArrayList<>();
                    // For example, key "m12d30" pairs base plan "p12m" with offer id "30off".
                    // getPlanCode in OfferDetail maps a base plan and offer back to these same
                    // keys, so both tables must change together.
                    offersBuilds.add(new String[]{"m1", "p1m", "default"});
                    offersBuilds.add(new String[]{"m1t7", "p1m", "freetrial"});
                    offersBuilds.add(new String[]{"m3", "p3m", "default"});
                    offersBuilds.add(new String[]{"m3t7", "p3m", "freetrial"});
                    offersBuilds.add(new String[]{"m6", "p6m", "default"});
                    offersBuilds.add(new String[]{"m6d50", "p6m", "50off"});
                    offersBuilds.add(new String[]{"m12", "p12m", "default"});
                    offersBuilds.add(new String[]{"m12t3", "p12m", "freetrial3"});
                    offersBuilds.add(new String[]{"m12t7", "p12m", "freetrial"});
                    offersBuilds.add(new String[]{"m12d10", "p12m", "10off"});
                    offersBuilds.add(new String[]{"m12d20", "p12m", "20off"});
                    offersBuilds.add(new String[]{"m12d30", "p12m", "30off"});
                    offersBuilds.add(new String[]{"m12d40", "p12m", "40off"});
                    offersBuilds.add(new String[]{"m12d50", "p12m", "50off"});
                    offersBuilds.add(new String[]{"m12d60", "p12m", "60off"});
                    offersBuilds.add(new String[]{"m12d70", "p12m", "70off"});
                    offersBuilds.add(new String[]{"m12p25", "p12m", "permanent-discount"});
                    offersBuilds.add(new String[]{"m12p25t7", "p12m", "permanent-discount-trial"});

                    // A key is stored only when buildOfferJson set productId, which means some
                    // pricing phase matched. A plan the store does not list leaves its key absent,
                    // and the OfferDetail for it has no price.
                    for (String[] build : offersBuilds) {
                        JSONObject jsonObject = buildOfferJson(productDetails, build[1], build[2]);
                        if (!jsonObject.isNull("productId")) {
                            purchaseJson.put(build[0], jsonObject);
                        }
                    }
                }
            }
        } else {
            // Stores the one-time price under "oneTimePurchaseOfferDetail", the key
            // getOneTimeOffer reads. Its productType "inapp" makes OfferDetail.isValid and
            // isActive use the rule state != 0.
            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                JSONObject inaObject = new JSONObject();
                inaObject.put("productId", productDetails.getProductId());
                inaObject.put("productType", "inapp");
                inaObject.put("formattedPrice", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                inaObject.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                inaObject.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                purchaseJson.put("oneTimePurchaseOfferDetail", inaObject);
            }
        }
    }

    /**
     * For the three product IDs listed here, only offers that carry an offer id are eligible; a
     * bare base plan (null id) is not. For example, "...6month.50off" with offer id null gives
     * false. Every other product accepts any offer.
     */
    public final boolean isEligibleOffer(String productId, String offerId) {
        if (productId.equalsIgnoreCase("com.fel.all.subscription.6month.50off") || productId.equalsIgnoreCase("com.fel.all.subscription.12month.30off") || productId.equalsIgnoreCase("com.fel.all.subscription.12month.50off")) {
            return offerId != null;
        }
        return true;
    }

    /**
     * Scans every subscription offer and writes the fields of each accepted pricing phase into one
     * object. Later writes overwrite earlier ones, so the last matching phase decides each field.
     * When nothing matches, it returns an empty object, and the constructor's loop skips it by
     * checking productId.
     */
    public final JSONObject buildOfferJson(ProductDetails productDetails, String productCode, String offerName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (productDetails.getSubscriptionOfferDetails() != null) {
            boolean isUpgradable = AppUtils.getCombinedList().contains(productDetails.getProductId());
            for (ProductDetails.SubscriptionOfferDetails offers : productDetails.getSubscriptionOfferDetails()) {
                boolean isEligible = isUpgradable && isEligibleOffer(productDetails.getProductId(), offers.getOfferId());
                // isDefault matches the base offer (no offer id) when "default" is asked for;
                // isOffer matches an offer whose id equals offerName, ignoring case.
                boolean isDefault = offers.getOfferId() == null && offerName.equalsIgnoreCase("default");
                boolean isOffer = offers.getOfferId() != null && offerName.equalsIgnoreCase(offers.getOfferId());
                // Products in the combined list accept every eligible offer whatever its base
                // plan. Other products need the base plan to equal productCode and the offer to
                // match. For example, productCode "p12m" with offerName "30off" accepts only the
                // "p12m" offer whose id is "30off".
                if (isEligible || (offers.getBasePlanId().equalsIgnoreCase(productCode) && (isDefault || isOffer))) {
                    productDetails.getProductId();
                    offers.getBasePlanId();
                    offers.getOfferId();
                    for (ProductDetails.PricingPhase phaseList : offers.getPricingPhases().getPricingPhaseList()) {
                        // For trial offers, the full-price phase writes the main price fields, not
                        // the default ones (see below).
                        boolean needNormalPrice = offerName.equalsIgnoreCase("freetrial3") || offerName.equalsIgnoreCase("freetrial");
                        // Recurrence modes 1 and 2 are the billing library's infinite and finite
                        // recurring modes. A phase of mode 3 sets neither flag.
                        boolean isNormalPrice = phaseList.getRecurrenceMode() == 1;
                        boolean isDiscountedPrice = phaseList.getRecurrenceMode() == 2;
                        // Without the combined list, a default offer takes its recurring phase and
                        // a named offer takes its finite phase. For example, offer "30off" with
                        // phases [finite discounted, infinite full] writes the discounted price
                        // and token here from the first phase. The second phase then fills
                        // defaultPriceAmountMicros and defaultFormattedPrice below, so the entry
                        // carries both prices.
                        boolean usePhase = (isUpgradable && (offers.getOfferId() == null || isDiscountedPrice))
                                || (!isUpgradable && ((isDefault && isNormalPrice) || (isOffer && isDiscountedPrice)));

                        if (usePhase) {
                            phaseList.getFormattedPrice();
                            jsonObject.put("productId", productDetails.getProductId());
                            jsonObject.put("basePlan", productCode);
                            jsonObject.put("offer", offerName);
                            jsonObject.put("productType", "subs");

                            jsonObject.put("priceCurrencyCode", phaseList.getPriceCurrencyCode());
                            jsonObject.put("formattedPrice", phaseList.getFormattedPrice());
                            jsonObject.put("priceAmountMicros", phaseList.getPriceAmountMicros());
                            jsonObject.put("offerIdToken", offers.getOfferToken());
                        }

                        // Only offers that have an id reach the inner writes; the base offer
                        // already wrote its recurring price in usePhase. For trials, the main
                        // price ends up as whichever of the two phases comes later in the phase
                        // list.
                        if (isNormalPrice) {
                            if (isUpgradable && offers.getOfferId() != null || (!isUpgradable && isOffer)) {
                                if (needNormalPrice) {
                                    phaseList.getFormattedPrice();
                                    jsonObject.put("priceAmountMicros", phaseList.getPriceAmountMicros());
                                    jsonObject.put("formattedPrice", phaseList.getFormattedPrice());
                                } else {
                                    phaseList.getFormattedPrice();
                                    jsonObject.put("defaultPriceAmountMicros", phaseList.getPriceAmountMicros());
                                    jsonObject.put("defaultFormattedPrice", phaseList.getFormattedPrice());
                                }
                            }
                        }

                    }
                }
            }
        }
        return jsonObject;
    }

    /**
     * Returns "0" when there is no JSON, and "" when the key is missing (optString). getBestOffer
     * compares this value with fixed IDs.
     */
    public final String getProductId() {
        if (purchaseJson != null) {
            return purchaseJson.optString("productId");
        }
        return "0";
    }

    /**
     * The JSON text of the whole record, including purchases, or "" when there is no JSON.
     */
    @Override
    public final String toString() {
        if (purchaseJson != null) {
            return purchaseJson.toString();
        }
        return "";
    }

    /**
     * "subs" or the store's other type as stored by the constructor, "" when absent or when there
     * is no JSON.
     */
    public final String getProductType() {
        if (purchaseJson != null) {
            return purchaseJson.optString("productType");
        }
        return "";
    }

    /**
     * Returns the first entry, in array order, whose course_id is 0 or equals courseId. For
     * example, entries [7, 0] asked for course 3 return the course 0 entry. The legacy
     * "purchasedDetail" key is moved over only when "purchasedDetails" already exists, and the
     * move calls addPurchasedDetail, which also resets every cached offer. A JSON error gives
     * null.
     */
    public final JSONObject getPurchasedDetail(int courseId) {
        if (purchaseJson != null && !purchaseJson.isNull("purchasedDetails")) {
            try {
                // Move a legacy single "purchasedDetail" entry into the "purchasedDetails" array
                if (!purchaseJson.isNull("purchasedDetail")) {
                    addPurchasedDetail(purchaseJson.getJSONObject("purchasedDetail"));
                    purchaseJson.remove("purchasedDetail");
                }

                if (!purchaseJson.isNull("purchasedDetails")) {
                    JSONArray purchasedDetails = purchaseJson.getJSONArray("purchasedDetails");
                    for (int i = 0; i < purchasedDetails.length(); i++) {
                        JSONObject jsonObject = purchasedDetails.getJSONObject(i);
                        if (jsonObject != null && !jsonObject.isNull("course_id")) {
                            // course_id 0 matches any course. An entry without course_id is never
                            // returned.
                            if (jsonObject.getInt("course_id") == 0 || jsonObject.getInt("course_id") == courseId) {
                                return jsonObject;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return null;
    }

    /**
     * Removes entries whose course_id equals courseId; course 0 entries stay unless courseId is 0.
     * The array is changed in place, and the cached OfferDetail objects are not reset, so getters
     * return the earlier purchase data until addPurchasedDetail or setPurchasedDetails runs.
     */
    public void removePurchasedDetails(int courseId) {
        if (purchaseJson != null) {
            try {
                if (!purchaseJson.isNull("purchasedDetails")) {
                    JSONArray purchasedDetails = purchaseJson.getJSONArray("purchasedDetails");
                    for (int i = 0; i < purchasedDetails.length(); i++) {
                        JSONObject jsonObject = purchasedDetails.getJSONObject(i);
                        if (jsonObject != null && !jsonObject.isNull("course_id")) {
                            if (jsonObject.getInt("course_id") == courseId) {
                                purchasedDetails.remove(i);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
    }

    /**
     * Drops the whole array. The cached offers are not reset here either.
     */
    public void clearPurchasedDetails() {
        if (purchaseJson != null) {
            purchaseJson.remove("purchasedDetails");
        }
    }

    /**
     * Inserts the entry, or replaces the one with the same course_id. Caches are cleared first, so
     * the next getter rebuilds its OfferDetail with the new purchase. If the array holds an entry
     * with a course_id and the new object has none, getInt throws, the error is swallowed, and
     * nothing is appended.
     */
    public void addPurchasedDetail(JSONObject jsonObject) {

        if (purchaseJson == null || jsonObject == null) {
            return;
        }

        monthlyOffer = null;
        monthlyFreeTrialOffer = null;
        quarterlyOffer = null;
        quarterlyFreeTrialOffer = null;
        semiAnnualOffer = null;
        semiAnnual50OffOffer = null;
        yearlyOffer = null;
        yearlyFreeTrial3Offer = null;
        yearlyFreeTrialOffer = null;
        yearly10OffOffer = null;
        yearly20OffOffer = null;
        yearly30OffOffer = null;
        yearly40OffOffer = null;
        yearly50OffOffer = null;
        yearly60OffOffer = null;
        yearly70OffOffer = null;
        yearlyPermanent25Offer = null;
        yearlyPermanent25TrialOffer = null;
        detailsOffer = null;
        oneTimeOffer = null;

        try {
            getProductId();
            jsonObject.toString();

            // The first entry creates the array.
            if (purchaseJson.isNull("purchasedDetails")) {

                JSONArray purchases = new JSONArray();
                purchases.put(jsonObject);
                purchaseJson.putOpt("purchasedDetails", purchases);

            } else {

                // Replace any entry for the same course
                JSONArray purchased = purchaseJson.getJSONArray("purchasedDetails");
                // Removing and then appending moves a re-added course to the end. For example,
                // courses [5, 9] after adding 5 become [9, 5], which changes which entry
                // getPurchasedDetail finds first.
                for (int i = 0; i < purchased.length(); i++) {
                    JSONObject jsonPurchased = purchased.getJSONObject(i);
                    if (jsonPurchased != null && !jsonPurchased.isNull("course_id")) {
                        if (jsonPurchased.getInt("course_id") == jsonObject.getInt("course_id")) {
                            purchased.remove(i);
                        }
                    }
                }
                purchased.put(jsonObject);
                purchaseJson.putOpt("purchasedDetails", purchased);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Replaces the whole array with the given one, stored by reference, and resets the caches. A
     * null array or JSON leaves everything untouched, caches included.
     */
    public void setPurchasedDetails(JSONArray arrayPurchased) {

        if (purchaseJson == null || arrayPurchased == null) {
            return;
        }

        monthlyOffer = null;
        monthlyFreeTrialOffer = null;
        quarterlyOffer = null;
        quarterlyFreeTrialOffer = null;
        semiAnnualOffer = null;
        semiAnnual50OffOffer = null;
        yearlyOffer = null;
        yearlyFreeTrial3Offer = null;
        yearlyFreeTrialOffer = null;
        yearly10OffOffer = null;
        yearly20OffOffer = null;
        yearly30OffOffer = null;
        yearly40OffOffer = null;
        yearly50OffOffer = null;
        yearly60OffOffer = null;
        yearly70OffOffer = null;
        yearlyPermanent25Offer = null;
        yearlyPermanent25TrialOffer = null;
        detailsOffer = null;
        oneTimeOffer = null;

        try {
            purchaseJson.putOpt("purchasedDetails", arrayPurchased);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Returns the live array, so changes the caller makes show up in purchaseJson. Returns null
     * when there is no array.
     */
    public final JSONArray getPurchasedDetails() {
        if (purchaseJson != null && !purchaseJson.isNull("purchasedDetails")) {
            try {
                return purchaseJson.getJSONArray("purchasedDetails");
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return null;
    }

    /**
     * True only for an entry tied to a specific course other than currentCourseId; course 0
     * entries never count. For example, [0, 4] with current 4 gives false, and [0, 4, 6] gives
     * true.
     */
    public boolean hasOtherCourse(int currentCourseId) {
        if (purchaseJson != null) {
            try {
                if (!purchaseJson.isNull("purchasedDetails")) {
                    JSONArray purchased = purchaseJson.getJSONArray("purchasedDetails");
                    for (int i = 0; i < purchased.length(); i++) {
                        JSONObject jsonPurchased = purchased.getJSONObject(i);
                        if (jsonPurchased != null && !jsonPurchased.isNull("course_id")) {
                            if (jsonPurchased.getInt("course_id") != 0 && jsonPurchased.getInt("course_id") != currentCourseId) {
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }

        return false;
    }

    /**
     * This and the getters below share one pattern: build the OfferDetail for one plan key with
     * this object's courseId on the first call, then return the cached one until a reset.
     */
    public OfferDetail getYearly() {
        if (yearlyOffer == null) {
            yearlyOffer = new OfferDetail(purchaseJson, "m12", courseId);
        }
        return yearlyOffer;
    }

    public OfferDetail getYearlyFreeTrial3() {
        if (yearlyFreeTrial3Offer == null) {
            yearlyFreeTrial3Offer = new OfferDetail(purchaseJson, "m12t3", courseId);
        }
        return yearlyFreeTrial3Offer;
    }

    public OfferDetail getYearlyFreeTrial() {
        if (yearlyFreeTrialOffer == null) {
            yearlyFreeTrialOffer = new OfferDetail(purchaseJson, "m12t7", courseId);
        }
        return yearlyFreeTrialOffer;
    }

    public OfferDetail getYearly10Off() {
        if (yearly10OffOffer == null) {
            yearly10OffOffer = new OfferDetail(purchaseJson, "m12d10", courseId);
        }
        return yearly10OffOffer;
    }

    public OfferDetail getYearly20Off() {
        if (yearly20OffOffer == null) {
            yearly20OffOffer = new OfferDetail(purchaseJson, "m12d20", courseId);
        }
        return yearly20OffOffer;
    }

    public OfferDetail getYearlyPermanent25() {
        if (yearlyPermanent25Offer == null) {
            yearlyPermanent25Offer = new OfferDetail(purchaseJson, "m12p25", courseId);
        }
        return yearlyPermanent25Offer;
    }

    public OfferDetail getYearlyPermanent25Trial() {
        if (yearlyPermanent25TrialOffer == null) {
            yearlyPermanent25TrialOffer = new OfferDetail(purchaseJson, "m12p25t7", courseId);
        }
        return yearlyPermanent25TrialOffer;
    }

    public OfferDetail getYearly30Off() {
        if (yearly30OffOffer == null) {
            yearly30OffOffer = new OfferDetail(purchaseJson, "m12d30", courseId);
        }
        return yearly30OffOffer;
    }

    public OfferDetail getYearly40Off() {
        if (yearly40OffOffer == null) {
            yearly40OffOffer = new OfferDetail(purchaseJson, "m12d40", courseId);
        }
        return yearly40OffOffer;
    }

    public OfferDetail getYearly50Off() {
        if (yearly50OffOffer == null) {
            yearly50OffOffer = new OfferDetail(purchaseJson, "m12d50", courseId);
        }
        return yearly50OffOffer;
    }

    public OfferDetail getYearly60Off() {
        if (yearly60OffOffer == null) {
            yearly60OffOffer = new OfferDetail(purchaseJson, "m12d60", courseId);
        }
        return yearly60OffOffer;
    }

    public OfferDetail getYearly70Off() {
        if (yearly70OffOffer == null) {
            yearly70OffOffer = new OfferDetail(purchaseJson, "m12d70", courseId);
        }
        return yearly70OffOffer;
    }

    public OfferDetail getMonthly() {
        if (monthlyOffer == null) {
            monthlyOffer = new OfferDetail(purchaseJson, "m1", courseId);
        }
        return monthlyOffer;
    }

    public OfferDetail getMonthlyFreeTrial() {
        if (monthlyFreeTrialOffer == null) {
            monthlyFreeTrialOffer = new OfferDetail(purchaseJson, "m1t7", courseId);
        }
        return monthlyFreeTrialOffer;
    }

    public OfferDetail getQuarterly() {
        if (quarterlyOffer == null) {
            quarterlyOffer = new OfferDetail(purchaseJson, "m3", courseId);
        }
        return quarterlyOffer;
    }

    public OfferDetail getQuarterlyFreeTrial() {
        if (quarterlyFreeTrialOffer == null) {
            quarterlyFreeTrialOffer = new OfferDetail(purchaseJson, "m3t7", courseId);
        }
        return quarterlyFreeTrialOffer;
    }

    public OfferDetail getSemiAnnual() {
        if (semiAnnualOffer == null) {
            semiAnnualOffer = new OfferDetail(purchaseJson, "m6", courseId);
        }
        return semiAnnualOffer;
    }

    public OfferDetail getSemiAnnual50Off() {
        if (semiAnnual50OffOffer == null) {
            semiAnnual50OffOffer = new OfferDetail(purchaseJson, "m6d50", courseId);
        }
        return semiAnnual50OffOffer;
    }

    /**
     * Checks, in this order, yearly, semi-annual, monthly, monthly trial, quarterly, and lastly
     * "details", returning the first active one. Trial and discounted yearly variants are not
     * checked. The fallback is blank: its empty productType selects the state != 0 rule, so it is
     * never active.
     */
    public OfferDetail getBestOffer() {
        OfferDetail offerDetail = getYearly();
        if (offerDetail.isActive()) {
            return offerDetail;
        }
        offerDetail = getSemiAnnual();
        if (offerDetail.isActive()) {
            return offerDetail;
        }
        offerDetail = getMonthly();
        if (offerDetail.isActive()) {
            return offerDetail;
        }
        offerDetail = getMonthlyFreeTrial();
        if (offerDetail.isActive()) {
            return offerDetail;
        }
        offerDetail = getQuarterly();
        if (offerDetail.isActive()) {
            return offerDetail;
        }
        // The "details" entry is checked only for product IDs other than the four listed here.
        if (!getProductId().equalsIgnoreCase("com.fel.one.subscription") && !getProductId().equalsIgnoreCase("com.fel.all.subscription") && !getProductId().equalsIgnoreCase("com.fel.one.family") && !getProductId().equalsIgnoreCase("com.fel.all.family")) {
            offerDetail = getDetailsOffer();
            if (offerDetail.isActive()) {
                return offerDetail;
            }
        }

        return new OfferDetail();
    }

    /**
     * The promotional (discounted) yearly offer of this product: the deepest yearly discount that
     * the store lists with a price, or the (empty) 50%-off offer when none has one.
     */
    public OfferDetail getPromoOffer() {
        // Checked from deepest discount down. hasPrice needs both a productId and a
        // formattedPrice, so only keys that buildOfferJson filled qualify.
        OfferDetail[] offers = {getYearly70Off(), getYearly60Off(), getYearly50Off(), getYearly40Off(),
                getYearly30Off(), getYearly20Off(), getYearly10Off()};
        for (OfferDetail offer : offers) {
            if (offer.hasPrice()) return offer;
        }
        return getYearly50Off();
    }

    /**
     * Reads the entry the constructor writes for non-subscription products. For subscriptions the
     * key is absent and the price fields stay blank.
     */
    public OfferDetail getOneTimeOffer() {
        if (oneTimeOffer == null) {
            oneTimeOffer = new OfferDetail(purchaseJson, "oneTimePurchaseOfferDetail", courseId);
        }
        return oneTimeOffer;
    }

    /**
     * Reads the single entry built for combined-list products.
     */
    public final OfferDetail getDetailsOffer() {
        if (detailsOffer == null) {
            detailsOffer = new OfferDetail(purchaseJson, "details", courseId);
        }
        return detailsOffer;
    }

    /**
     * The purchase record kept locally for this product (state, dates, renewal), carried over
     * when fresh store details replace the stored ones.
     */
    public PurchaseInfo storedInfo;

    public PurchaseInfo getStoredInfo() {
        return storedInfo;
    }

    public void setStoredInfo(PurchaseInfo storedInfo) {
        this.storedInfo = storedInfo;
    }

    /**
     * The stored record, or an empty one (state 0, no dates, not renewing) when none is kept.
     */
    public PurchaseInfo getPurchaseInfo() {
        return storedInfo != null ? storedInfo : new PurchaseInfo(0, 0, 0, 0, false);
    }

    /**
     * Immutable record: all five values are fixed in the constructor.
     */
    public static final class PurchaseInfo implements Serializable {
        public final int state;
        public final long startTime;
        public final long endDate;
        public final long autoResume;
        public final boolean autoRenewing;

        public PurchaseInfo(int state, long startTime, long endDate, long autoResume, boolean autoRenewing) {
            this.state = state;
            this.startTime = startTime;
            this.endDate = endDate;
            this.autoResume = autoResume;
            this.autoRenewing = autoRenewing;
        }

        public int getState() {
            return state;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getAutoResume() {
            return autoResume;
        }

        public boolean isAutoRenewing() {
            return autoRenewing;
        }
    }

    /**
     * Flat view of one offer. Price fields come from one plan-key sub-object of purchaseJson, and
     * purchase fields come from the matching "purchasedDetails" entry. Both sets default to blanks
     * when absent.
     */
    public static final class OfferDetail implements Serializable {
        /**
         * Stays -1 until a purchase entry is taken, then holds that entry's course_id (0 for a
         * wildcard entry), not the course that was asked for.
         */
        public int courseId;
        public String productId;
        public String basePlan;
        public String offer;
        public String formattedPrice;
        public String defaultFormattedPrice;
        public long priceAmountMicros;
        public long defaultPriceAmountMicros;
        public String priceCurrencyCode;
        public String offerIdToken;

        /**
         * These fields are filled only from a matching purchase entry; purchaseToken stays null
         * without one.
         */
        public String purchaseToken;
        public String productType;
        public int state;
        public long startDate;
        public long endDate;
        public long autoResume;
        public String documentId;
        public int familyType;

        /**
         * Blank offer: courseId -1, empty strings, zero numbers, null purchaseToken.
         */
        public OfferDetail() {
            courseId = -1;
            productId = "";
            basePlan = "";
            offer = "";
            formattedPrice = "";
            defaultFormattedPrice = "";
            priceAmountMicros = 0;
            defaultPriceAmountMicros = 0;
            priceCurrencyCode = "";
            offerIdToken = "";

            purchaseToken = null;
            productType = "";
            state = 0;
            startDate = 0;
            endDate = 0;
            autoResume = 0;
            documentId = "";
            familyType = 0;
        }

        /**
         * Starts from the blank values, then overwrites only the keys that are present and not
         * null. An exception ends the filling, and the fields read so far are kept.
         */
        public OfferDetail(JSONObject purchaseJson, String key, int courseId) {
            this.courseId = -1;
            productId = "";
            basePlan = "";
            offer = "";
            formattedPrice = "";
            defaultFormattedPrice = "";
            priceAmountMicros = 0;
            defaultPriceAmountMicros = 0;
            priceCurrencyCode = "";
            offerIdToken = "";

            purchaseToken = null;
            productType = "";
            state = 0;
            startDate = 0;
            endDate = 0;
            autoResume = 0;
            documentId = "";
            familyType = 0;

            // Without a productId nothing is read, not even purchases.
            if (purchaseJson != null && !purchaseJson.isNull("productId")) {
                try {
                    productId = purchaseJson.getString("productId");
                    // A missing key leaves the price fields blank, but productId is set and
                    // purchases are still searched.
                    if (!purchaseJson.isNull(key)) {
                        JSONObject inAppJson = purchaseJson.getJSONObject(key);
                        if (!inAppJson.isNull("basePlan")) {
                            basePlan = inAppJson.getString("basePlan");
                        }
                        if (!inAppJson.isNull("offer")) {
                            offer = inAppJson.getString("offer");
                        }
                        if (!inAppJson.isNull("formattedPrice")) {
                            formattedPrice = inAppJson.getString("formattedPrice");
                        }
                        if (!inAppJson.isNull("defaultFormattedPrice")) {
                            defaultFormattedPrice = inAppJson.getString("defaultFormattedPrice");
                        }
                        if (!inAppJson.isNull("priceAmountMicros")) {
                            priceAmountMicros = inAppJson.getLong("priceAmountMicros");
                        }
                        if (!inAppJson.isNull("defaultPriceAmountMicros")) {
                            defaultPriceAmountMicros = inAppJson.getLong("defaultPriceAmountMicros");
                        }
                        if (!inAppJson.isNull("priceCurrencyCode")) {
                            priceCurrencyCode = inAppJson.getString("priceCurrencyCode");
                        }
                        if (!inAppJson.isNull("offerIdToken")) {
                            offerIdToken = inAppJson.getString("offerIdToken");
                        }
                        if (!inAppJson.isNull("productType")) {
                            productType = inAppJson.getString("productType");
                        }
                    }
                    if (!purchaseJson.isNull("purchasedDetails")) {
                        Objects.toString(purchaseJson.getJSONArray("purchasedDetails"));
                        JSONArray purchasedDetails = purchaseJson.getJSONArray("purchasedDetails");
                        for (int i = 0; i < purchasedDetails.length(); i++) {
                            JSONObject jsonObject = purchasedDetails.getJSONObject(i);
                            if (jsonObject != null && !jsonObject.isNull("course_id")) {
                                // The search takes entries for the asked course or for course 0,
                                // in array order. Each break stops at the first entry taken.
                                if (jsonObject.getInt("course_id") == 0 || jsonObject.getInt("course_id") == courseId) {
                                    // Base-plan subscriptions only take the purchase of the same base plan
                                    if ((productId.equalsIgnoreCase("com.fel.one.subscription") || productId.equalsIgnoreCase("com.fel.all.subscription") || productId.equalsIgnoreCase("com.fel.one.family") || productId.equalsIgnoreCase("com.fel.all.family")) && !jsonObject.isNull("base_plan") && basePlan.equalsIgnoreCase(jsonObject.getString("base_plan"))) {

                                        // For example, key "m12" (basePlan "p12m") with entries
                                        // [{course_id 0, base_plan "p1m"}, {course_id 0, base_plan
                                        // "p12m"}] skips the first and takes the second.
                                        if (!jsonObject.isNull("purchaseToken")) {
                                            purchaseToken = jsonObject.getString("purchaseToken");
                                        }
                                        if (!jsonObject.isNull("state")) {
                                            state = jsonObject.getInt("state");
                                        }
                                        if (!jsonObject.isNull("startDate")) {
                                            startDate = jsonObject.getLong("startDate");
                                        }
                                        if (!jsonObject.isNull("endDate")) {
                                            endDate = jsonObject.getLong("endDate");
                                        }
                                        if (!jsonObject.isNull("autoResume")) {
                                            autoResume = jsonObject.getInt("autoResume");
                                        }
                                        if (!jsonObject.isNull("course_id")) {
                                            this.courseId = jsonObject.getInt("course_id");
                                        }
                                        if (!jsonObject.isNull("document_id")) {
                                            documentId = jsonObject.getString("document_id");
                                        }
                                        if (!jsonObject.isNull("family_type")) {
                                            familyType = jsonObject.getInt("family_type");
                                        }
                                        break;
                                    }

                                    // Only the "details" and one-time keys take an entry whatever
                                    // its base plan. For other products read through plan keys
                                    // such as "m12", neither branch matches, so the purchase
                                    // fields stay blank.
                                    if (key.equalsIgnoreCase("oneTimePurchaseOfferDetail") || key.equalsIgnoreCase("details")) {
                                        if (!jsonObject.isNull("purchaseToken")) {
                                            purchaseToken = jsonObject.getString("purchaseToken");
                                        }
                                        if (!jsonObject.isNull("state")) {
                                            state = jsonObject.getInt("state");
                                        }
                                        if (!jsonObject.isNull("startDate")) {
                                            startDate = jsonObject.getLong("startDate");
                                        }
                                        if (!jsonObject.isNull("endDate")) {
                                            endDate = jsonObject.getLong("endDate");
                                        }
                                        if (!jsonObject.isNull("autoResume")) {
                                            autoResume = jsonObject.getInt("autoResume");
                                        }
                                        if (!jsonObject.isNull("course_id")) {
                                            this.courseId = jsonObject.getInt("course_id");
                                        }
                                        if (!jsonObject.isNull("document_id")) {
                                            documentId = jsonObject.getString("document_id");
                                        }
                                        if (!jsonObject.isNull("family_type")) {
                                            familyType = jsonObject.getInt("family_type");
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }

        public int getCourseId() {
            return courseId;
        }

        public String getOfferToken() {
            return offerIdToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getProductId() {
            return productId;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public boolean hasPurchaseToken() {
            return purchaseToken != null && !purchaseToken.isEmpty();
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public int getState() {
            return state;
        }

        public long getStartDate() {
            return startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getAutoResume() {
            return autoResume;
        }

        public String getDocumentId() {
            return documentId;
        }

        public boolean isFamily() {
            return productId != null && (productId.equalsIgnoreCase("com.fel.one.family") || productId.equalsIgnoreCase("com.fel.all.family"));
        }

        public int getFamilyType() {
            return familyType;
        }

        public String getOffer() {
            return offer;
        }

        public long getDefaultPriceAmountMicros() {
            return defaultPriceAmountMicros;
        }

        public String getProductType() {
            return productType;
        }

        /**
         * Uses the same list that made the constructor build a single "details" entry.
         */
        public boolean isOneTimeProduct() {
            return AppUtils.getCombinedList().contains(productId);
        }

        public boolean isLifetime() {
            return AppUtils.isInSupportedList(productId);
        }

        /**
         * Maps the base plan and offer back to the constructor's plan keys; products in the
         * supported list return their own ID. For example, "p12m" with "30off" gives "m12d30", and
         * "p1m" with any offer other than "freetrial" gives "m1". The "p12m" offers are matched
         * exactly, and unknown ones give "".
         */
        public String getPlanCode() {
            if (AppUtils.isInSupportedList(productId)) {
                return productId;
            }
            switch (basePlan) {
                case "p1m":
                    if (offer.equalsIgnoreCase("freetrial")) {
                        return "m1t7";
                    }
                    return "m1";
                case "p3m":
                    if (offer.equalsIgnoreCase("freetrial")) {
                        return "m3t7";
                    }
                    return "m3";
                case "p6m":
                    if (offer.equalsIgnoreCase("50off")) {
                        return "m6d50";
                    }
                    return "m6";
                case "p12m":
                    switch (offer) {
                        case "freetrial3":
                            return "m12t3";
                        case "freetrial":
                            return "m12t7";
                        case "10off":
                            return "m12d10";
                        case "permanent-discount":
                            return "m12p25";
                        case "permanent-discount-trial":
                            return "m12p25t7";
                        case "20off":
                            return "m12d20";
                        case "30off":
                            return "m12d30";
                        case "40off":
                            return "m12d40";
                        case "50off":
                            return "m12d50";
                        case "60off":
                            return "m12d60";
                        case "70off":
                            return "m12d70";
                        case "default":
                            return "m12";
                        default:
                            return "";
                    }
            }
            return "";
        }

        public String getBasePlan() {
            return basePlan;
        }

        /**
         * Combined-list products take their months from AppUtils. Others map the base plan to 1,
         * 3, 6 or 12, and anything else gives 0.
         */
        public int getMonths() {
            if (isOneTimeProduct()) {
                return AppUtils.getSubscriptionMonths(productId);
            }
            if (basePlan != null && !basePlan.isEmpty()) {
                switch (basePlan) {
                    case "p1m":
                        return 1;
                    case "p3m":
                        return 3;
                    case "p6m":
                        return 6;
                    case "p12m":
                        return 12;
                }
            }
            return 0;
        }

        /**
         * Returns 3 only for "freetrial3", and 7 for every other offer, including offers that are
         * not trials.
         */
        public int getTrialDays() {
            if (offer != null && offer.equalsIgnoreCase("freetrial3")) {
                return 3;
            }
            return 7;
        }

        /**
         * Lifetime products are read by their exact product ID and subscriptions by their offer
         * name; anything unlisted, such as "permanent-discount", gives 0. For example, offer
         * "40off" gives 40.
         */
        public int getDiscountPercent() {
            if (isLifetime()) {
                switch (productId) {
                    case "com.fel.one.premium.lifetime.10off":
                        return 10;
                    case "com.fel.one.premium.lifetime.20off":
                        return 20;
                    case "com.fel.premium.lifetime.30off":
                    case "com.fel.one.premium.lifetime.30off":
                        return 30;
                    case "com.fel.one.premium.lifetime.40off":
                        return 40;
                    case "com.fel.premium.lifetime.50off":
                    case "com.fel.one.premium.lifetime.50off":
                        return 50;
                    case "com.fel.one.premium.lifetime.60off":
                        return 60;
                    case "com.fel.one.premium.lifetime.70off":
                        return 70;
                }
            } else {
                switch (offer) {
                    case "10off":
                        return 10;
                    case "20off":
                        return 20;
                    case "30off":
                        return 30;
                    case "40off":
                        return 40;
                    case "50off":
                        return 50;
                    case "60off":
                        return 60;
                    case "70off":
                        return 70;
                }
            }
            return 0;
        }

        /**
         * For subscriptions: state -1, 0 and 4 are never valid. State 5 uses autoResume when it is
         * non-zero, otherwise endDate. Any other state needs endDate in the future. For example,
         * state 5 with autoResume 0 and a future endDate is valid. Other product types are valid
         * for any non-zero state.
         */
        public boolean isValid() {
            if (productType.equalsIgnoreCase("subs")) {
                if (state != -1) {
                    if (state == 5) {
                        if ((autoResume == 0 && endDate > AppUtils.getCurrentTime() || (autoResume != 0 && autoResume > AppUtils.getCurrentTime()))) {
                            return true;
                        }
                    } else if (state == 2) {
                        if (endDate > AppUtils.getCurrentTime()) {
                            return true;
                        }
                    } else if (state != 0 && state != 4 && endDate > AppUtils.getCurrentTime()) {
                        return true;
                    }
                }
            } else {
                return state != 0;
            }
            return false;
        }

        /**
         * Unlike isValid, the time check comes first and ignores state, and states 3, 4 and 5 stay
         * active after expiry. For example, state 4 with a past endDate is active but not valid,
         * and state 0 with a future endDate is active.
         */
        public boolean isActive() {
            if (productType.equalsIgnoreCase("subs")) {
                AppUtils.getCurrentTime();
                if ((autoResume != 0 || endDate <= AppUtils.getCurrentTime()) && autoResume != 0) {
                    AppUtils.getCurrentTime();
                }
                // Active while the end date or the auto-resume time lies ahead, or in state 3, 4 or 5
                if ((autoResume == 0 && endDate > AppUtils.getCurrentTime()) || (autoResume != 0 && autoResume > AppUtils.getCurrentTime())) {
                    return true;
                }
                return state == 5 || state == 4 || state == 3;
            } else {
                return state != 0;
            }
        }

        public boolean isFreeTrial() {
            return offer != null && (offer.equalsIgnoreCase("freetrial3") || offer.equalsIgnoreCase("freetrial"));
        }

        /**
         * getPromoOffer uses this to skip discount keys that the store did not list.
         */
        public boolean hasPrice() {
            return productId != null && !productId.isEmpty() && formattedPrice != null && !formattedPrice.isEmpty();
        }

    }

    /**
     * Holds either a purchase or a single offer. getOffer prefers the purchase's one-time offer,
     * then the stored offer, and otherwise returns a blank one. The fields are public, so both can
     * be set, and then the purchase wins.
     */
    public static final class OfferHolder implements Serializable {
        public ProductPurchase purchase;
        public OfferDetail offer;

        public OfferHolder(ProductPurchase purchase) {
            this.purchase = purchase;
        }

        public OfferHolder(OfferDetail offer) {
            this.offer = offer;
        }

        public OfferDetail getOffer() {
            if (purchase != null) {
                return purchase.getOneTimeOffer();
            }
            if (offer != null) {
                return offer;
            }
            return new OfferDetail();
        }
    }
}
