package app.review.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps the selected alphabet subtopics of the review setup in the saved instance state.
 */
public class ItemsHolder implements Serializable {

    public final ArrayList<ReviewRecord> items;

    public ItemsHolder(ArrayList<ReviewRecord> items) {
        this.items = items;
    }

    public ArrayList<ReviewRecord> getItems() { return items; }
}
