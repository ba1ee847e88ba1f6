/*
 * Holds a store reference and two lists, messages and events, that both start empty. addEvent
 * appends in call order, and TIMESTAMP_COMPARATOR orders Timestamped items by getTimestamp, oldest
 * first.
 */
package app.attrs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MessageLog {
    public static final Comparator<Timestamped> TIMESTAMP_COMPARATOR =
            new Comparator<Timestamped>() {
                @Override
                public int compare(Timestamped o1, Timestamped o2) {
                    // Date.compareTo gives ascending order; a null timestamp on either side throws
                    // NullPointerException.
                    return o1.getTimestamp().compareTo(o2.getTimestamp());
                }
            };

    public final zendesk.classic.messaging.i_2 store;

    public final List messages;

    public final List<zendesk.classic.messaging.d_2> events;

    public MessageLog(zendesk.classic.messaging.i_2 store) {
        this.store = store;
        this.messages = new ArrayList();
        this.events = new ArrayList();
    }

    public void addEvent(zendesk.classic.messaging.d_2 event) {
        events.add(event);
    }
}
