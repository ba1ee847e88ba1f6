package app.topics;

import java.util.ArrayList;

/**
 * A subtopic of a word or phrase topic with the ids of its items in the chosen levels.
 */
public class Subtopic {

    public final int id;
    public final String title;
    public final ArrayList<String> ids;

    public Subtopic(int id, String title, ArrayList<String> ids) {
        this.id = id;
        this.title = title;
        this.ids = ids;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public ArrayList<String> getIds() { return ids; }
}
