package events;

import java.util.ArrayList;

/**
 * EventBus event for the course lists and dashboard tabs. Action 1 resets and reloads, 2 and 3
 * reset tabs, 4 loads one course (with optional filters, at once or not).
 */
public class ListEvent {

    private final int action;

    private int course;

    private boolean syncImmediately;

    private ArrayList filters;

    public ListEvent(int action) {
        this.action = action;
    }

    public ListEvent(int action, int course, boolean syncImmediately) {
        this.action = action;
        this.course = course;
        this.syncImmediately = syncImmediately;
    }

    public ListEvent(int action, int course, boolean syncImmediately, ArrayList filters) {
        this(action, course, syncImmediately);
        this.filters = filters;
    }

    public int getAction() {
        return action;
    }

    public int getCourse() {
        return course;
    }

    public ArrayList getFilters() {
        return filters;
    }

    public boolean isSyncImmediately() {
        return syncImmediately;
    }
}
