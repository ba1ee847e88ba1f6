package app.review.model;

import java.util.ArrayList;

/**
 * A topic (with its subtopics as children) or a subtopic (with the ids of its items) in a review
 * list: title, id, icon, item count and status (1 = selected).
 */
public class ProgressSummary {

    public final String title;
    public final int id;
    public final int icon;
    public final int wordCount;
    public int status;
    public boolean expanded;
    public ArrayList<String> wordIds = new ArrayList<>();
    public ArrayList<ProgressSummary> children = new ArrayList<>();

    /** A subtopic with its item ids. */
    public ProgressSummary(String title, int id, int icon, int wordCount, int status, ArrayList<String> wordIds) {
        this.title = title;
        this.id = id;
        this.icon = icon;
        this.wordCount = wordCount;
        this.status = status;
        this.wordIds = wordIds;
    }

    /** A topic with its subtopics. */
    public ProgressSummary(String title, int id, int icon, int wordCount, int status, boolean expanded, ArrayList<ProgressSummary> children) {
        this.title = title;
        this.id = id;
        this.icon = icon;
        this.wordCount = wordCount;
        this.status = status;
        this.expanded = expanded;
        this.children = children;
    }

    public String getTitle() { return title; }

    public int getId() { return id; }

    public int getIcon() { return icon; }

    public int getWordCount() { return wordCount; }

    /** The item count, as getWordCount. */
    public int getCount() { return wordCount; }

    /** The group's score in the review ranking: its item count. */
    public int getPoints() { return wordCount; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    /** The status under the name the hands-free lists use. */
    public int getState() { return status; }

    public void setState(int state) { this.status = state; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public ArrayList<String> getWordIds() { return wordIds; }

    public ArrayList<ProgressSummary> getChildren() { return children; }
}
