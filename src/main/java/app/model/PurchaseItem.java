package app.model;

/**
 * A past-purchase row of the store: its row type and the course access it shows.
 */
public class PurchaseItem {

    public final int type;
    public final PurchaseState purchaseState;

    public PurchaseItem(int type, PurchaseState purchaseState) {
        this.type = type;
        this.purchaseState = purchaseState;
    }

    public int getType() {
        return type;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }
}
