package products;

import com.norvotix.utils.ProductPurchase;

/**
 * One lifetime (one-time purchase) product for a course, with its store details and its
 * discounted variants (10% .. 70% off) hung on it. premium: the product (or one of its variants)
 * is owned; uploaded: the purchase was reported to the server.
 */
public class LifetimeProduct {

    public int courseId;
    public String productId;
    public ProductPurchase product;
    public boolean premium;
    public boolean uploaded;
    public LifetimeProduct off10, off20, off30, off40, off50, off60, off70;

    public LifetimeProduct() {
        this(0, "", new ProductPurchase(), false, false);
    }

    public LifetimeProduct(int courseId, String productId, ProductPurchase product, boolean premium, boolean uploaded) {
        this.courseId = courseId;
        this.productId = productId == null ? "" : productId;
        this.product = product == null ? new ProductPurchase() : product;
        this.premium = premium;
        this.uploaded = uploaded;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public ProductPurchase getProduct() {
        return product;
    }

    /** Owned (or granted through a variant). */
    public boolean isPresent() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /** Store details were loaded for this product. */
    public boolean isValid() {
        return productId != null && !productId.isEmpty();
    }

    public LifetimeProduct getOff10() { return off10; }
    public void setOff10(LifetimeProduct p) { off10 = p; }
    public LifetimeProduct getOff20() { return off20; }
    public void setOff20(LifetimeProduct p) { off20 = p; }
    public LifetimeProduct getOff30() { return off30; }
    public void setOff30(LifetimeProduct p) { off30 = p; }
    public LifetimeProduct getOff40() { return off40; }
    public void setOff40(LifetimeProduct p) { off40 = p; }
    public LifetimeProduct getOff50() { return off50; }
    public void setOff50(LifetimeProduct p) { off50 = p; }
    public LifetimeProduct getOff60() { return off60; }
    public void setOff60(LifetimeProduct p) { off60 = p; }
    public LifetimeProduct getOff70() { return off70; }
    public void setOff70(LifetimeProduct p) { off70 = p; }
}
