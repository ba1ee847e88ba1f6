package app.review.model;

/**
 * An alphabet topic whose subtopics all have progress: media id, number of subtopics, title, the
 * count label and whether it is selected.
 */
public class ReviewItem {

    public final int id;
    public final int wordCount;
    public final String title;
    public final String subtitle;
    public boolean checked;

    public ReviewItem(int id, int wordCount, String title, String subtitle, boolean checked) {
        this.id = id;
        this.wordCount = wordCount;
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
    }

    public int getId() { return id; }

    public int getWordCount() { return wordCount; }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }
}
