/*
 * Builds app notifications with the shared icon, accent color, auto-cancel and default
 * notification sound. Title, text and the expandable big-text style are added only when both title
 * and message are given.
 */
package app.notify;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.res2.ColorIds;
import app.res2.DrawableIds;

public class ReminderNotificationBuilder extends NotificationCompat.Builder {

    public ReminderNotificationBuilder(Context context, String channelId) {
        // Leaves title and text unset for the caller to add.
        this(context, channelId, null, null);
    }

    public ReminderNotificationBuilder(Context context, String channelId, String title, String msg) {
        super(context, channelId);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // If either value is null, neither is applied.
        if (title != null && msg != null) {
            this.setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }

        this.setSmallIcon(DrawableIds.notificationIcon)
                .setColor(ContextCompat.getColor(context, ColorIds.notificationColor))
                .setAutoCancel(true)
                .setSound(alarmSound);
    }
}
