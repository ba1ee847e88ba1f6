/*
 * Holds one topic's id, title, icon and Subtopic list; the list reference is stored as given, so
 * its contents can still change afterwards.
 */
package app.topics;

import java.util.ArrayList;

/**
 * A word or phrase topic: id, translated title, icon and its subtopics.
 */
public class Topic {

    public final int id;
    public final String title;
    public final int icon;
    public final ArrayList<Subtopic> subtopics;

    public Topic(int id, String title, int icon, ArrayList<Subtopic> subtopics) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.subtopics = subtopics;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public int getIcon() { return icon; }

    public ArrayList<Subtopic> getSubtopics() { return subtopics; }
}
