/*
 * Serializable record of a visitor's id, name and enabled flag plus an optional timeout and token;
 * the two shorter constructors delegate to the full one and pass null for whatever they omit.
 */
package app.attrs;

import java.io.Serializable;

/**
 * Serializable, so every field type must be serializable as well; String and Integer are.
 */
public class ChatDetails implements Serializable {
    public final String visitorId;
    public final String visitorName;
    public final boolean enabled;
    /**
     * Boxed so it can be null when no timeout was given; callers must check for null before
     * unboxing it.
     */
    public final Integer timeout;
    public final String token;

    public ChatDetails(String visitorId, String visitorName, boolean enabled) {
        this(visitorId, visitorName, enabled, null, null);
    }

    public ChatDetails(String visitorId, String visitorName, boolean enabled, Integer timeout) {
        this(visitorId, visitorName, enabled, timeout, null);
    }

    public ChatDetails(String visitorId, String visitorName, boolean enabled,
                       Integer timeout, String token) {
        this.visitorId = visitorId;
        this.visitorName = visitorName;
        this.enabled = enabled;
        this.timeout = timeout;
        this.token = token;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public String getToken() {
        return token;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
