/*
 * Pairs a string key and an index with a ProductPurchase state and a visibility flag. Both
 * constructors make sure state starts non-null.
 */
package app.model;

import com.norvotix.utils.ProductPurchase;

public class Slot {

    public String key;
    public ProductPurchase state;
    public boolean visible;
    public int index;

    public Slot(String key, ProductPurchase state, int index, boolean visible) {
        this.key = key;
        // A null state is replaced with a fresh ProductPurchase, so getState returns non-null
        // unless the public field is reassigned later.
        this.state = (state == null) ? new ProductPurchase() : state;
        this.index = index;
        this.visible = visible;
    }

    /**
     * Defaults are an empty key, index -1, visible true and a new empty state.
     */
    public Slot() {
        this.state = new ProductPurchase();
        this.key = "";
        this.index = -1;
        this.visible = true;
    }

    public int getIndex() {
        return index;
    }

    public ProductPurchase getState() {
        return state;
    }

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
