package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.norvotix.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules of the reminder alarms. The daily reminder itself: app.progress.SyncTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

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
