/*
 * Debounces triggerUpdate calls on a Handler. The scheduled flag records whether dismissTask is
 * pending: the first call emits source.f() and arms the task, each later call re-arms it, and when
 * the task finally runs it emits source.g() and clears the flag.
 */
package app.attrs;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

public class TypingTimer {
    /**
     * Three seconds, which is 3000 ms of quiet before dismissTask fires.
     */
    public static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3);

    public final MessageListener listener;
    public final Handler handler;
    public final zendesk.classic.messaging.e_2 source;

    public final Runnable dismissTask;
    public boolean scheduled;

    public TypingTimer(MessageListener listener,
                Handler handler,
                zendesk.classic.messaging.e_2 source) {
        this.listener = listener;
        this.handler = handler;
        this.source = source;
        this.dismissTask = new Runnable() {
            @Override
            public void run() {
                listener.onEvent(source.g());
                // Reset only after the listener runs; the next triggerUpdate then emits source.f()
                // again.
                scheduled = false;
            }
        };
        this.scheduled = false;
    }

    // Sends the start event once, then keeps pushing back the stop event while updates arrive.
    public void triggerUpdate() {
        if (scheduled) {
            handler.removeCallbacks(dismissTask);
            handler.postDelayed(dismissTask, DELAY_MILLIS);
        } else {
            scheduled = true;
            listener.onEvent(source.f());
            handler.postDelayed(dismissTask, DELAY_MILLIS);
        }
    }
}
