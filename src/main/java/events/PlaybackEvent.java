package events;

/**
 * EventBus event between the vocabulary player and its host. The action says what happened; the
 * int it carries is read, by action, as the word id, a height or a y position, the flag as the
 * on/off state (settings open, paused, options shown), and a hint action carries its type and
 * value.
 */
public class PlaybackEvent {

    private final int action;

    private int value;

    private boolean flag;

    private int hintType;

    private int hintValue;

    public PlaybackEvent(int action, int value) {
        this.action = action;
        this.value = value;
    }

    public PlaybackEvent(int action, boolean flag) {
        this.action = action;
        this.flag = flag;
    }

    public PlaybackEvent(int action, int hintType, int hintValue) {
        this.action = action;
        this.hintType = hintType;
        this.hintValue = hintValue;
    }

    public int getAction() {
        return action;
    }

    public boolean getFlag() {
        return flag;
    }

    public int getWordId() {
        return value;
    }

    public int getHeight() {
        return value;
    }

    public int getPositionY() {
        return value;
    }

    public int getHintType() {
        return hintType;
    }

    public int getHintValue() {
        return hintValue;
    }
}
