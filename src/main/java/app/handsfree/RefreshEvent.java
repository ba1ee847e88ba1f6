package app.handsfree;

/**
 * Tells the hands-free main screen to refresh: 1 its settings changed, 2 it has the focus back.
 */
public class RefreshEvent {
    private final int type;

    public RefreshEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
