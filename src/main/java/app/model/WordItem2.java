package app.model;

import java.io.Serializable;

/**
 * A chip of the listen-and-fill game: the word id it belongs to (0 for a distractor), the letters it
 * shows, whether it can still be tapped, and the part of the form it replaces.
 */
public class WordItem2 implements Serializable {
    public int wordId;
    public String text;
    public boolean enabled;
    public int start;
    public int end;

    public WordItem2(int wordId, String text, boolean enabled, int start, int end) {
        this.wordId = wordId;
        this.text = text;
        this.enabled = enabled;
        this.start = start;
        this.end = end;
    }

    public int getWordId() { return wordId; }

    public String getText() { return text; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
