/*
 * Normalizes subscription data: maps product types and ids to the values used elsewhere and drops
 * superseded RemoteProduct entries from a list. The methods keep no state between calls.
 */
package app.billing;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.model.RemoteProduct;

public abstract class SubscriptionHelper {

    /**
     * Type 1 products found in AppUtils.getAllProductIds or accepted by AppUtils.isInSupportedList
     * yield 0; everything else keeps the value.
     */
    public int applyFreeFilter(String productId, int value, int parsedType) {
        if (parsedType == 1) {
            if (AppUtils.getAllProductIds().contains(productId) || AppUtils.isInSupportedList(productId)) {
                return 0;
            }
        }
        return value;
    }

    public int zeroIfFree(int parsedType, int value) {
        return parsedType == 1 ? 0 : value;
    }

    /**
     * Only type 3 with subtype 5 becomes 6; all other pairs keep their type.
     */
    public int normalizeType(int type, int subType) {
        if (type == 3 && subType == 5) {
            return 6;
        }
        return type;
    }

    /**
     * Type 1 keeps a known product id and otherwise falls back to the type number as text. Other
     * types keep "free_x_days_trial" (matched case-insensitively). Otherwise they use
     * "family_plan_N" when familyPlan is nonzero, so type 4 with familyPlan 2 gives
     * "family_plan_2", and the type number when it is zero.
     */
    public String productId(int type, int familyPlan, String productId) {
        if (type == 1) {
            ArrayList ids = AppUtils.getAllProductIds();
            ids.addAll(AppUtils.getAllProductIds());
            return ids.contains(productId) ? productId : String.valueOf(type);
        }
        if (productId.equalsIgnoreCase("free_x_days_trial")) return productId;
        return familyPlan != 0 ? "family_plan_" + familyPlan : String.valueOf(type);
    }

    // Drops an earlier matching product once a newer entry with the same attributes is added
    public ArrayList removeDuplicateSubscriptions(ArrayList products) {
        ArrayList kept = new ArrayList();
        for (int i = 0; i < products.size(); i++) {
            kept.add((RemoteProduct) products.get(i));
            int j = -1;
            for (int k = 0; k < kept.size(); k++) {
                if ((((RemoteProduct) kept.get(k)).getAccess() != 0) && (((RemoteProduct) kept.get(k)).getProductId().equalsIgnoreCase(((RemoteProduct) products.get(i)).getProductId()))
                        && (((RemoteProduct) kept.get(k)).getCourseId() == ((RemoteProduct) products.get(i)).getCourseId())
                        && (((RemoteProduct) kept.get(k)).getAccess() == ((RemoteProduct) products.get(i)).getAccess())
                        && (((RemoteProduct) kept.get(k)).getState() == ((RemoteProduct) products.get(i)).getState())
                        && (((RemoteProduct) kept.get(k)).getEndDate() < ((RemoteProduct) products.get(i)).getEndDate())) {
                    ((RemoteProduct) kept.get(k)).getProductId();
                    ((RemoteProduct) kept.get(k)).getEndDate();
                    ((RemoteProduct) products.get(i)).getEndDate();
                    j = k;
                    break;
                }
            }
            // j stays -1 when nothing matched, so nothing is removed.
            if ((j < 0) || (j >= kept.size())) continue;
            kept.remove(j);
        }
        return kept;
    }
}
