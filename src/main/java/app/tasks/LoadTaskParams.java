package app.tasks;

import java.util.ArrayList;

/**
 * What a QuestionLoader run loads: the content type (2 words, 3 phrases) and the items, each an
 * int[] whose [0] is the type and [1] the item id.
 */
public class LoadTaskParams {

    public final int type;
    public final ArrayList<int[]> items;

    public LoadTaskParams(int type, ArrayList<int[]> items) {
        this.type = type;
        this.items = items;
    }

    public int getType() { return type; }

    public ArrayList<int[]> getItems() { return items; }
}
