package events;

import android.widget.EditText;

/**
 * EventBus event the screens post to the host (and the host to the screens). The type says what
 * happened; value and extra carry the numbers some types need (ids, moves, a duration), and the
 * write-in games pass the EditText that should get the keyboard.
 */
public class GameEvent {

    private final int type;

    private int value;

    private long extra;

    private EditText editText;

    public GameEvent(int type) {
        this.type = type;
    }

    public GameEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public GameEvent(int type, int value, long extra) {
        this.type = type;
        this.value = value;
        this.extra = extra;
    }

    public GameEvent(int type, EditText editText) {
        this.type = type;
        this.editText = editText;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public long getExtra() {
        return extra;
    }

    public EditText getEditText() {
        return editText;
    }
}
