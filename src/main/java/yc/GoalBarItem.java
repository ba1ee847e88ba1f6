package yc;

/**
 * One day's bar of the weekly goal graph: its height as a share of the week's highest day (0..1),
 * the day's short name, the minutes learned, whether the day goal was reached and whether it is
 * today.
 */
public class GoalBarItem {

    private final float value;

    private final String dayName;

    private final int minutes;

    private final boolean reached;

    private final boolean today;

    public GoalBarItem(float value, String dayName, int minutes, boolean reached, boolean today) {
        this.value = value;
        this.dayName = dayName;
        this.minutes = minutes;
        this.reached = reached;
        this.today = today;
    }

    public float getValue() {
        return value;
    }

    public String getDayName() {
        return dayName;
    }

    public boolean isReached() {
        return reached;
    }

    public boolean isToday() {
        return today;
    }
}
