package app.progress.model;

import java.util.ArrayList;

/**
 * A change in the search filter panel for one search mode (2 words, 3 phrases). Actions:
 * 1 sets filter type (the third value) to the values, 2 clears that type, 3 clears all,
 * 4 says whether subtopics are chosen (value 1/0), 5 picks the language position.
 */
public class FilterChangeEvent {

    public int action;
    public int mode;
    public int value;
    public ArrayList<Integer> values;

    public FilterChangeEvent(int action, int mode, int value, ArrayList<Integer> values) {
        this.action = action;
        this.mode = mode;
        this.value = value;
        this.values = values;
    }

    public int getAction() { return action; }
    public int getMode() { return mode; }
    public int getValue() { return value; }
    public ArrayList<Integer> getValues() { return values; }
}
