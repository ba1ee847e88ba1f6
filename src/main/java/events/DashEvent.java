package events;

/**
 * EventBus event addressed to one dashboard (appId 1..3). Type 101 reloads, 102 marks an item
 * (itemId) pending, 103 posts the pending ids, 104/105 show/hide the cloud loading, 106 scrolls to
 * the top, 107 opens the item's row. The flag marks an event sent after the user data was cleared.
 */
public class DashEvent {

    private final int appId;

    private final int type;

    private int itemId;

    private boolean reset;

    public DashEvent(int appId, int type) {
        this.appId = appId;
        this.type = type;
    }

    public DashEvent(int appId, int type, int itemId) {
        this(appId, type);
        this.itemId = itemId;
    }

    public DashEvent(int appId, int type, boolean reset) {
        this(appId, type);
        this.reset = reset;
    }

    public int getAppId() {
        return appId;
    }

    public int getType() {
        return type;
    }

    public int getItemId() {
        return itemId;
    }

    public int getViewId() {
        return itemId;
    }
}
