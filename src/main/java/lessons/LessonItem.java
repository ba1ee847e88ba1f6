package lessons;

/**
 * A game (lesson) of the game lists: its game id, the circle value shown for it, its translated name
 * and whether the user has it selected.
 */
public class LessonItem {
    private final int id;
    private final int circleValue;
    private final String name;
    private boolean selected;

    public LessonItem(int id, int circleValue, String name, boolean selected) {
        this.id = id;
        this.circleValue = circleValue;
        this.name = name;
        this.selected = selected;
    }

    public int getId() { return id; }

    public int getCircleValue() { return circleValue; }

    public String getName() { return name; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
