package dashboard;

import java.io.Serializable;

/**
 * One entry (subtopic, letter, rule, tutorial or "more" card) inside a dashboard topic card. A
 * locked entry lies past the free limit for a user without premium.
 */
public class DashboardCard implements Serializable {

    private final int id;
    private final String name;
    private final String items;
    private final ProgressValues progress;
    private final int[] counts;
    private final boolean locked;

    public DashboardCard(int id, String name, String items, ProgressValues progress, int[] counts) {
        this(id, name, items, progress, counts, false);
    }

    public DashboardCard(int id, String name, String items, ProgressValues progress, int[] counts, boolean locked) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.progress = progress;
        this.counts = counts;
        this.locked = locked;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getItems() { return items; }

    public ProgressValues getProgress() { return progress; }

    public int[] getCounts() { return counts; }

    public boolean isLocked() { return locked; }
}
