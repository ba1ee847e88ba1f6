package app.goals;

/**
 * One daily goal of the streak goal screen: its id (1 to 4), icon, title, description and whether
 * it is the learner's current goal.
 */
public class GoalItem {
    public final int goalId;
    public final int iconRes;
    public final String title;
    public final String description;
    public boolean selected;

    public GoalItem(int goalId, int iconRes, String title, String description, boolean selected) {
        this.goalId = goalId;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.selected = selected;
    }

    public int getGoalId() {
        return goalId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
