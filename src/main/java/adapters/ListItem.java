package adapters;

/** An icon-and-label option of the onboarding grids (learning focus, achievement badges). */
public class ListItem {
    public int iconRes;
    public String label;
    /** The last badge of a grid is marked. */
    public boolean marked;

    public ListItem(int iconRes, String label) {
        this(iconRes, label, false);
    }

    public ListItem(int iconRes, String label, boolean marked) {
        this.iconRes = iconRes;
        this.label = label;
        this.marked = marked;
    }
}
