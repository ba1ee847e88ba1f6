package events;

/**
 * EventBus event carrying one action code.
 */
public class AppEvent {

    private final int action;

    public AppEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
