package app.models;

/**
 * One line of a report's status timeline: the reported part (type label), the reported text, the
 * reviewer's comment and the review status.
 */
public class FeedbackItem {

    public String text;
    public String reported;
    public String comment;
    public String status;

    public FeedbackItem(String text, String reported, String comment, String status) {
        this.text = text;
        this.reported = reported;
        this.comment = comment;
        this.status = status;
    }
}
