package favorites;

/**
 * One favorites list of the user (a row of the favorites table): its table id ("f_" + fid), its
 * type and its order.
 */
public class FavoriteItem2 {
    private String id;
    private int type;
    private int order;

    public FavoriteItem2(String id, int type, int order) {
        this.id = id;
        this.type = type;
        this.order = order;
    }

    public String getId() { return id; }

    public String getFavoriteId() { return id; }

    public String getTableName() { return id; }

    public int getType() { return type; }

    public int getOrder() { return order; }

    public void setId(String id) { this.id = id; }

    public void setType(int type) { this.type = type; }

    public void setOrder(int order) { this.order = order; }
}
