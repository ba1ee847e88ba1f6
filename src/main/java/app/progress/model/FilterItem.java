package app.progress.model;

import java.io.Serializable;

/**
 * One chosen filter chip: its section type (step), option id and label. The search screens
 * read the same values as step id and option id.
 */
public class FilterItem implements Serializable {

    public int type;
    public int id;
    public String label;

    public FilterItem(int type, int id, String label) {
        this.type = type;
        this.id = id;
        this.label = label;
    }

    public int getType() { return type; }
    public int getId() { return id; }
    public String getLabel() { return label; }
    public String getTitle() { return label; }
    public int getStepId() { return type; }
    public int getOptionId() { return id; }
}
