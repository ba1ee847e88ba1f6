package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.notifications.AlarmReceiver;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

import app.notify.NotificationScheduler;
import localserver.LocalServer;

/** The app-wide sync lock and the reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static LocalServer server;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startMain() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void aSyncThatFindsTheLockTakenLeavesItToItsHolder() {
        signIn("lock@example.com");
        Application app = (Application) main.getApplication();
        await(() -> !app.isSyncLocked()); // the sign-in's own course sync releases the lock on its background thread
        app.lockSync();
        new SyncManager().startCourseSync(main, AppUtils.getPreferredLanguage(main), 2, 2);
        idle();
        assertTrue(app.isSyncLocked());
    }

    @Test
    public void theDailyReminderIsAnExactAlarmThatShowsANotification() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.loadPushNotifications(ctx);
        await(() -> AlarmReceiver.readTexts(ctx, "DAILYREMINDER", 1) != null);
        scheduler.scheduleDailyReminder(ctx);

        ShadowAlarmManager.ScheduledAlarm alarm = null; // the start set other reminders too
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if ("DAILYREMINDER".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))) alarm = a;
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        new AlarmReceiver().onReceive(ctx, fired);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertFalse(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title", "").isEmpty());
    }

    // ---- helpers ----

    /** Signs in through the app's e-mail form, as the profile's sign-in screen does. */
    private String signIn(String email) {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12").getResult().getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        main.signInWithEmailForm(1, email, "secret12");
        await(() -> uid.equals(AppPreferences.getCurrentUserId(main)));
        return uid;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
