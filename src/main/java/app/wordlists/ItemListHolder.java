package app.wordlists;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps a list of word groups across a saved state.
 */
public class ItemListHolder implements Serializable {
    public ArrayList<WordGroup> items;

    public ItemListHolder(ArrayList<WordGroup> items) {
        this.items = items;
    }

    public ArrayList<WordGroup> getItems() { return items; }
}
