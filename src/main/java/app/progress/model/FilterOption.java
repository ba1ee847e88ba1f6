package app.progress.model;

/**
 * One option of a filter section: label and id, and the chip icons when selected and not
 * (-1 for none).
 */
public class FilterOption {

    public int selectedIcon = -1;
    public int defaultIcon = -1;
    public String label;
    public int id;

    public FilterOption(int selectedIcon, int defaultIcon, String label, int id) {
        this.selectedIcon = selectedIcon;
        this.defaultIcon = defaultIcon;
        this.label = label;
        this.id = id;
    }

    public FilterOption(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public int getId() { return id; }
    public String getLabel() { return label; }
    public int getSelectedIcon() { return selectedIcon; }
    public int getDefaultIcon() { return defaultIcon; }
}
