package dashboard;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One topic card of the dashboard: its id, name, image, progress, counts [learned, total], the
 * entries shown when it is opened, and whether it is an alphabet rules topic.
 */
public class DashboardItem implements Serializable {

    private final int id;
    private final String name;
    private final int imageRes;
    private final ProgressValues progress;
    private ArrayList cards;
    private final int[] counts;
    private boolean opened;
    private final boolean rules;
    private int state;
    private Position position = new Position();

    /** Vertical place of the topic on screen: its top and the start and end of its entries. */
    public static class Position implements Serializable {
        private float top, start, end;

        public float getTop() { return top; }

        public void setTop(float top) { this.top = top; }

        public float getStart() { return start; }

        public void setStart(float start) { this.start = start; }

        public float getEnd() { return end; }

        public void setEnd(float end) { this.end = end; }
    }

    public DashboardItem(int id, String name, int imageRes, ProgressValues progress, ArrayList cards, int[] counts, boolean opened) {
        this(id, name, imageRes, progress, cards, counts, opened, false);
    }

    public DashboardItem(int id, String name, int imageRes, ProgressValues progress, ArrayList cards, int[] counts, boolean opened, boolean rules) {
        this.id = id;
        this.name = name;
        this.imageRes = imageRes;
        this.progress = progress;
        this.cards = cards;
        this.counts = counts;
        this.opened = opened;
        this.rules = rules;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public int getImageRes() { return imageRes; }

    public ProgressValues getProgress() { return progress; }

    public ArrayList getCards() { return cards; }

    public void setCards(ArrayList cards) { this.cards = cards; }

    public int[] getCounts() { return counts; }

    public boolean isOpened() { return opened; }

    public void setOpened(boolean opened) { this.opened = opened; }

    public boolean isRules() { return rules; }

    public int getState() { return state; }

    public Position getPosition() { return position; }
}
