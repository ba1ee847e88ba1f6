package com.norvotix.utils.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import app.notify.NotificationScheduler;
import app.notify.ReminderNotificationBuilder;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;

/**
 * Receives the exact alarms NotificationScheduler sets (extras type, course, id) and shows the
 * reminder: its texts come from the push-notification file NotificationScheduler downloaded
 * (files/notifications/<language id>, section <type>, entry <id> or the section itself, with
 * "title" and "message"), on the type's channel, opening the app when tapped. The slot's stored
 * state is cleared and the daily reminder is set again for the next day.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if (type == null) {
            return;
        }
        int course = intent.getIntExtra("course", 0);
        int id = intent.getIntExtra("id", 0);

        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.setNotificationState(context, type, course, id, 0);

        String[] texts = readTexts(context, type, id);
        if (texts != null && scheduler.isTypeEnabled(context, type)) {
            scheduler.setupNotificationChannels(context);
            Intent open = new Intent(context, SplashActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int notificationId = scheduler.getNotificationId(type, id);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, open, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            ReminderNotificationBuilder builder = new ReminderNotificationBuilder(context, scheduler.getChannelForType(type), texts[0], texts[1]);
            builder.setContentIntent(contentIntent);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(notificationId, builder.build());
                scheduler.logNotificationEvent(context, "notification_shown", String.valueOf(id), type);
            }
        }

        if (type.equalsIgnoreCase("DAILYREMINDER")) {
            scheduler.scheduleDailyReminder(context);
        }
    }

    /**
     * {title, message} for the type and id, or null when the file or the entry is missing.
     */
    public static String[] readTexts(Context context, String type, int id) {
        File file = new File(context.getFilesDir().getAbsolutePath() + "/notifications/", String.valueOf(AppUtils.getLanguageId(context)));
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            JSONObject section = json.optJSONObject(type);
            if (section == null) {
                return null;
            }
            JSONObject entry = section.optJSONObject(String.valueOf(id));
            if (entry == null) {
                entry = section;
            }
            String title = entry.optString("title", null);
            String message = entry.optString("message", null);
            if (title == null || message == null) {
                return null;
            }
            return new String[]{title, message};
        } catch (Exception e) {
            return null;
        }
    }
}
