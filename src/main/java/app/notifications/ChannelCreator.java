package app.notifications;

import android.content.Context;

import app.notify.NotificationScheduler;

/**
 * Creates the app's notification channels (once notifications are allowed).
 */
public class ChannelCreator {
    public void create(Context context) {
        if (context != null) {
            new NotificationScheduler().setupNotificationChannels(context);
        }
    }
}
