package app.content;

/** A line of app.adapters.TextListAdapter: its text and its style (0 plain, other values accent). */
public class StyledText {
    public final String text;
    public final int type;

    public StyledText(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
