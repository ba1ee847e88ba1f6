package app.review.model;

import java.io.Serializable;

/**
 * An alphabet subtopic with progress: its topic id, its own id, title (two parts) and whether it
 * is selected. Kept across restarts inside an ItemsHolder.
 */
public class ReviewRecord implements Serializable {

    public final int topicId;
    public final int id;
    public final String title;
    public final String subtitle;
    public boolean checked;

    public ReviewRecord(int topicId, int id, String title, String subtitle, boolean checked) {
        this.topicId = topicId;
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
    }

    public int getTopicId() { return topicId; }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }
}
