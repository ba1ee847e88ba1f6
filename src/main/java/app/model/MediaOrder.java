package app.model;

/**
 * Per rule: how many words it has and the lowest and highest OrderID among them.
 */
public class MediaOrder {
    public int mediaId;
    public int count;
    public int minOrder;
    public int maxOrder;

    public MediaOrder(int mediaId, int count, int minOrder, int maxOrder) {
        this.mediaId = mediaId;
        this.count = count;
        this.minOrder = minOrder;
        this.maxOrder = maxOrder;
    }

    public int getMediaId() { return mediaId; }

    public int getCount() { return count; }

    public int getMinOrder() { return minOrder; }

    public int getMaxOrder() { return maxOrder; }
}
