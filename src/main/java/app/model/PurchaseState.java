package app.model;

/**
 * One course access row of the store as the user sees it: type (the platform: 4 = subscribed with
 * earned flowers), count (the access kind), state (5 = not subscribed yet, 6 = subscribed, 7 =
 * ended within the last day and may be resumed), the course, its title and the row's subtitle, the
 * end time and the price in flowers.
 */
public class PurchaseState {

    public final int type;
    public final int count;
    public final int state;
    public final int courseId;
    public final String name;
    public final String subtitle;
    public final long duration;
    public final int price;
    public final String productId;
    public final String productDetails;

    public PurchaseState(int type, int count, int state, int courseId, String name, String subtitle, long duration, int price) {
        this.type = type;
        this.count = count;
        this.state = state;
        this.courseId = courseId;
        this.name = name;
        this.subtitle = subtitle;
        this.duration = duration;
        this.price = price;
        this.productId = null;
        this.productDetails = null;
    }

    /**
     * A stored access row: its product id and product details stand in for subtitle and price.
     */
    public PurchaseState(int type, int count, int state, int courseId, String name, long duration, String productId, String productDetails) {
        this.type = type;
        this.count = count;
        this.state = state;
        this.courseId = courseId;
        this.name = name;
        this.subtitle = null;
        this.duration = duration;
        this.price = 0;
        this.productId = productId;
        this.productDetails = productDetails;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public int getState() {
        return state;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getDuration() {
        return duration;
    }

    public int getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductDetails() {
        return productDetails;
    }
}
