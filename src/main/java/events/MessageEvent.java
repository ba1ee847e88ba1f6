package events;

/**
 * EventBus message between the sign-in, profile, search and dashboard screens. The type (also read
 * as the code) says what happened; status is the int some types carry (2: 1 when the profile must
 * change), text the string others carry (an email). Types 107/108 address a row: its position and
 * the list mode (2 words, 3 phrases) it belongs to.
 */
public class MessageEvent {

    /** Premium or promo state changed; screens showing it rebind (same code as a finished sync). */
    public static final int REFRESH = 6;

    public static final Integer UPDATE_PREMIUM = REFRESH;

    public static final Integer UPDATE_CODE = REFRESH;

    private final int type;

    private int status;

    private String text;

    private int position;

    private int mode;

    public MessageEvent(int type) {
        this.type = type;
    }

    public MessageEvent(int type, int status) {
        this.type = type;
        this.status = status;
    }

    public MessageEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public MessageEvent(int type, int position, int mode) {
        this.type = type;
        this.position = position;
        this.mode = mode;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return text;
    }

    public String getPayload() {
        return text;
    }

    public String getValue() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    public int getMode() {
        return mode;
    }

    public int getSource() {
        return mode;
    }
}
