/*
 * Pairs an enabled flag with optional ChatDetails; the one-argument constructor leaves details
 * null, so getDetails can return null.
 */
package app.attrs;

public class ChatOptions {
    public final boolean enabled;

    public final ChatDetails details;

    public ChatOptions(boolean enabled) {
        this(enabled, null);
    }

    public ChatOptions(boolean enabled, ChatDetails details) {
        this.enabled = enabled;
        this.details = details;
    }

    public ChatDetails getDetails() {
        return details;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
