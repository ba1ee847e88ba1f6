package app.model;

import com.norvotix.utils.ProductPurchase;

import products.LifetimeProduct;

/**
 * One row of the store list. Type 0 is the guest-pass row; type 1 is a purchase row that holds
 * either a store offer or a lifetime product; any other type is a course access row (4 = flowers
 * subscription) holding a PurchaseState. owned: already bought (shown without price choice);
 * selected: the row starts highlighted; promo: a promotional row (for a lifetime row, the promo
 * product may replace the default one).
 */
public class StoreItem {

    public final int type;
    public ProductPurchase.OfferDetail offer;
    public LifetimeProduct lifetimeProduct;
    public PurchaseState purchaseState;
    public String title;
    public String priceText;
    public String detailsText;
    public String footerText;
    public boolean owned;
    public boolean selected;
    public boolean promo;

    public StoreItem(int type) {
        this.type = type;
    }

    public StoreItem(int type, LifetimeProduct lifetimeProduct, boolean owned, boolean selected, boolean promo) {
        this.type = type;
        this.lifetimeProduct = lifetimeProduct;
        this.owned = owned;
        this.selected = selected;
        this.promo = promo;
    }

    public StoreItem(int type, ProductPurchase.OfferDetail offer, boolean owned, boolean selected, boolean promo) {
        this.type = type;
        this.offer = offer;
        this.owned = owned;
        this.selected = selected;
        this.promo = promo;
    }

    public StoreItem(int type, ProductPurchase.OfferDetail offer, String title, String priceText, boolean owned, boolean selected, boolean promo) {
        this(type, offer, owned, selected, promo);
        this.title = title;
        this.priceText = priceText;
    }

    public StoreItem(int type, ProductPurchase.OfferDetail offer, String title, String priceText, String detailsText, boolean owned, boolean selected, boolean promo) {
        this(type, offer, title, priceText, owned, selected, promo);
        this.detailsText = detailsText;
    }

    public StoreItem(int type, PurchaseState purchaseState, boolean owned, boolean selected) {
        this.type = type;
        this.purchaseState = purchaseState;
        this.owned = owned;
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public ProductPurchase.OfferDetail getOffer() {
        return offer;
    }

    public LifetimeProduct getLifetimeProduct() {
        return lifetimeProduct;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public String getTitle() {
        return title;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getDetailsText() {
        return detailsText;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isSelected() {
        return selected;
    }

    /** A promo lifetime row: the promo product may stand in for the default one. */
    public boolean isOfferSelectable() {
        return promo;
    }

    /**
     * The lifetime product or its discounted variant whose product id is productId; the lifetime
     * product itself when none matches.
     */
    public LifetimeProduct getOfferByProduct(String productId) {
        if (lifetimeProduct == null) return null;
        LifetimeProduct[] variants = {lifetimeProduct, lifetimeProduct.getOff10(), lifetimeProduct.getOff20(),
                lifetimeProduct.getOff30(), lifetimeProduct.getOff40(), lifetimeProduct.getOff50(),
                lifetimeProduct.getOff60(), lifetimeProduct.getOff70()};
        for (LifetimeProduct variant : variants) {
            if (variant != null && productId.equalsIgnoreCase(variant.getProduct().getProductId())) {
                return variant;
            }
        }
        return lifetimeProduct;
    }
}
