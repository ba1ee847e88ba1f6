package app.progress.model;

/**
 * The number of results a search page (mode 2 words, 3 phrases) shows now.
 */
public class ModeCountEvent {

    public int mode;
    public int count;

    public ModeCountEvent(int mode, int count) {
        this.mode = mode;
        this.count = count;
    }

    public int getMode() { return mode; }
    public int getCount() { return count; }
}
