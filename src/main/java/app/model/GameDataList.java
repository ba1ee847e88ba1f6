package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The options of a choice game kept across a configuration change.
 */
public class GameDataList implements Serializable {

    private final ArrayList<GameItem> items;

    public GameDataList(ArrayList<GameItem> items) {
        this.items = items;
    }

    public ArrayList<GameItem> getItems() {
        return items;
    }

    public ArrayList<GameItem> getList() {
        return items;
    }
}
