package events;

/**
 * EventBus event carrying one action code.
 */
public class ProgressEvent {

    private final int action;

    public ProgressEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
