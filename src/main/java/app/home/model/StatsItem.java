package app.home.model;

/**
 * One row of the stats screen: its view type (1 circle progress, 2 week goal, 3 streak calendar,
 * 4 challenge, 5 review progress, 9 achievements) and, for the circle, its segments.
 */
public class StatsItem {

    private final int viewType;
    private final StatsList stats;

    public StatsItem(int viewType) {
        this(viewType, null);
    }

    public StatsItem(int viewType, StatsList stats) {
        this.viewType = viewType;
        this.stats = stats;
    }

    public int getViewType() { return viewType; }

    public StatsList getStats() { return stats; }
}
