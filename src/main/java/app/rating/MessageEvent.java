/*
 * Carries a type code, plus optional text such as a score or feedback, between the survey pages
 * and their host.
 */
package app.rating;

public class MessageEvent {
    public String text;

    public int type;

    public MessageEvent(int type) {
        this.type = type;
    }

    /**
     * Used where the receiver reads the text, e.g. type 1 carries the score as a decimal string
     * and type 5 the feedback.
     */
    public MessageEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
