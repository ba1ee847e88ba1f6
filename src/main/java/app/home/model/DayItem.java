package app.home.model;

/**
 * One day cell of a week strip: its icon, its short weekday name, whether it is today (shown
 * selected) and whether the day's study was done (shown highlighted).
 */
public class DayItem {

    private final int icon;
    private final String title;
    private final boolean selected;
    private final boolean done;

    public DayItem(int icon, String title, boolean selected, boolean done) {
        this.icon = icon;
        this.title = title;
        this.selected = selected;
        this.done = done;
    }

    public int getIcon() { return icon; }

    public String getTitle() { return title; }

    public boolean isSelected() { return selected; }

    public boolean isDone() { return done; }
}
