package items;

import com.norvotix.utils.ProductPurchase;

/**
 * One row of a purchase offer list: the offer and its row type (0 featured, 1 standard, 2 trial),
 * which picks the row layout.
 */
public class ListItem {
    public final int viewType;
    public final ProductPurchase.OfferDetail offer;

    public ListItem(int viewType, ProductPurchase.OfferDetail offer) {
        this.viewType = viewType;
        this.offer = offer;
    }

    public int getViewType() {
        return viewType;
    }

    public ProductPurchase.OfferDetail getOffer() {
        return offer;
    }
}
