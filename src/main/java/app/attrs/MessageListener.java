/*
 * Single-method callback; TypingTimer passes it the values returned by its source.
 */
package app.attrs;

public interface MessageListener {
    void onEvent(zendesk.classic.messaging.d_2 event);
}
