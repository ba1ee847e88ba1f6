package hints;

import java.util.ArrayList;

/**
 * A group of hint shop options shown as one list row: view type 2 is the game package row,
 * 4 and 5 the flower hint rows with their icon, background colour, title and subtitle.
 */
public class HintSection {

    public final int viewType;
    public final int iconRes;
    public final int colorRes;
    public final String title;
    public final String subtitle;
    public final ArrayList<HintOption> hints;

    public HintSection(int viewType, ArrayList<HintOption> hints) {
        this(viewType, 0, 0, null, null, hints);
    }

    public HintSection(int viewType, int iconRes, int colorRes, String title, String subtitle, ArrayList<HintOption> hints) {
        this.viewType = viewType;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.title = title;
        this.subtitle = subtitle;
        this.hints = hints;
    }

    public int getViewType() {
        return viewType;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<HintOption> getHints() {
        return hints;
    }
}
