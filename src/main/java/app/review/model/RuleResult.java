package app.review.model;

import java.util.ArrayList;

/**
 * One review stage of spaced repetition (1 new, 2 beginner, 3 intermediate, 4 mastered) with the
 * ids of the items in it. The stage number is also the card's type, its priority and its rating.
 */
public class RuleResult {

    public final int id;
    public final String title;
    public final ArrayList<String> items;
    public boolean checked;

    public RuleResult(int id, String title, ArrayList<String> items, boolean checked) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.checked = checked;
    }

    public int getId() { return id; }

    public int getType() { return id; }

    public int getPriority() { return id; }

    public int getRating() { return id; }

    public String getTitle() { return title; }

    public ArrayList<String> getItems() { return items; }

    public ArrayList<String> getWordIds() { return items; }

    public ArrayList<String> getMatches() { return items; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }
}
