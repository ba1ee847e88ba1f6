package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.notifications.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import app.model.Sequence;
import app.res2.ResourceIds;

/**
 * The rules of the reminder alarms. The daily reminder itself: app.progress.SyncTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

    /**
     * The start loads the reminders' texts and sets the daily reminder; a time chosen on the goal
     * screen moves the streak reminder there, and its alarm, delivered, posts the loaded text.
     */
    @Test
    public void aReminderTimeChosenOnTheGoalScreenFiresTheStreakReminder() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 200 && AlarmReceiver.readTexts(ctx, "REMINDERSTREAK", 0) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        ShadowAlarmManager set = shadowOf(main.getSystemService(AlarmManager.class)); // the app's, as it set them
        assertTrue(alarm(set, "DAILYREMINDER") != null);

        main.onSequence(new Sequence(0L, 9, 1)); // the More hub's daily goal and reminder row
        shadowOf(Looper.getMainLooper()).idle();
        Fragment goal = main.getSupportFragmentManager().findFragmentByTag("settings_9");
        TimePicker picker = goal.getView().findViewById(ResourceIds.reminderTimePicker);
        picker.setHour(19);
        picker.setMinute(30);
        goal.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm streak = alarm(set, "REMINDERSTREAK");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(streak.getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        new AlarmReceiver().onReceive(ctx, shadowOf(streak.operation).getSavedIntent());
        Notification shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(AlarmReceiver.readTexts(ctx, "REMINDERSTREAK", 0)[0], shown.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The one alarm set for the type, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager set, String type) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : set.getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            if (type.equals(fired.getStringExtra("type"))) {
                assertEquals(null, found);
                found = a;
            }
        }
        return found;
    }

    /**
     * A pending streak reminder keeps its time until reset; without the exact-alarm permission
     * nothing is set and no time is kept.
     */
    @Test
    public void aPendingReminderKeepsItsTimeUntilResetAndNeedsTheExactAlarmPermission() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotificationScheduler scheduler = new NotificationScheduler();
        int course = AppUtils.getOrCreateStoredValue(ctx);
        scheduler.scheduleStreakReminder(ctx);
        long first = scheduler.getNotificationStateTime(ctx, "REMINDERSTREAK", course, 0);
        assertTrue(first > System.currentTimeMillis());
        assertEquals(first, streakAlarmTime());

        Thread.sleep(20); // the computed time carries the seconds and milliseconds of now
        scheduler.scheduleStreakReminder(ctx);
        assertEquals(first, scheduler.getNotificationStateTime(ctx, "REMINDERSTREAK", course, 0));
        scheduler.resetStreakReminder(ctx);
        long reset = scheduler.getNotificationStateTime(ctx, "REMINDERSTREAK", course, 0);
        assertNotEquals(first, reset);
        assertEquals(reset, streakAlarmTime());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        scheduler.resetStreakReminder(ctx);
        assertEquals(0, scheduler.getNotificationStateTime(ctx, "REMINDERSTREAK", course, 0));
        assertEquals(0, streakAlarmTime());
    }

    /** The trigger time of the one streak alarm set, 0 for none. */
    private long streakAlarmTime() {
        long time = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ("REMINDERSTREAK".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))) {
                assertEquals(0, time);
                time = a.getTriggerAtMs();
            }
        }
        return time;
    }
}
