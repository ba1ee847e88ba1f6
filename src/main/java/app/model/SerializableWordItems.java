package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps the chips of the listen-and-fill game across a saved state.
 */
public class SerializableWordItems implements Serializable {
    public ArrayList items;

    public SerializableWordItems(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() { return items; }
}
