package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One round of a game session: the items of one content type shown by one game. category is the
 * session kind the round was built for (the content type, a review or a presentation id).
 */
public class GameGroup implements Serializable {

    public final int type;
    public final int category;
    public final int gameId;
    public final String caption;
    public ArrayList<WordEntry> items;

    public GameGroup(int type, int category, int gameId, String caption, ArrayList<WordEntry> items) {
        this.type = type;
        this.category = category;
        this.gameId = gameId;
        this.caption = caption;
        this.items = items;
    }

    public int getType() { return type; }

    public int getCategory() { return category; }

    public int getGameId() { return gameId; }

    public String getCaption() { return caption; }

    public ArrayList<WordEntry> getItems() { return items; }

    public void setItems(ArrayList<WordEntry> items) { this.items = items; }
}
