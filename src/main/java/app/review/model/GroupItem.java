package app.review.model;

import java.util.ArrayList;

/**
 * A review group of items last answered on one day offset (tomorrow, yesterday, 3 days ago ...):
 * its id 1..9, title, the item ids, its icon and whether it is selected. A group marked for test is
 * played as a test (session 3).
 */
public class GroupItem {

    public final int id;
    public final String title;
    public final ArrayList<String> words;
    public final int icon;
    public boolean checked;
    public boolean test;

    public GroupItem(int id, String title, ArrayList<String> words, int icon, boolean checked) {
        this.id = id;
        this.title = title;
        this.words = words;
        this.icon = icon;
        this.checked = checked;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public String getLabel() { return title; }

    public ArrayList<String> getWords() { return words; }

    public ArrayList<String> getWordIds() { return words; }

    public ArrayList<String> getItems() { return words; }

    public int getCount() { return words.size(); }

    public int getIcon() { return icon; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    public void markForTest() { test = true; }

    public boolean isTest() { return test; }
}
