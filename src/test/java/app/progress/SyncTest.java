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
import android.database.Cursor;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.notifications.AlarmReceiver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.internal.LocalStore;

import org.robolectric.android.controller.ActivityController;

import app.billing.CompletedCourses;
import app.billing.StudyTracker;
import app.model.Sequence;
import app.notify.NotificationScheduler;
import app.res2.ResourceIds;
import app.storage.ProgressDatabase;
import app.storage.StatsDatabase;
import app.storage.UserDataDatabase;
import dialogs.DialogsTest;
import localserver.LocalServer;

/** A second device's sign-in, the app-wide sync lock and the reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static LocalServer server;
    private ActivityController<MainActivity> started;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        // the cloud (the Firebase stand-ins' data) lives outside the app's data folder, as for two devices
        System.setProperty(LocalStore.CLOUD_PROPERTY, Files.createTempDirectory("cloud").toString());
        server = new LocalServer();
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A returning guest learning course 15. */
    @Before
    public void startMain() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        new CompletedCourses(RuntimeEnvironment.getApplication()).select(15);
        started = Robolectric.buildActivity(MainActivity.class).setup();
        main = started.get();
        idle();
    }

    /** The databases close as the process ends: the next test opens its own. */
    @After
    public void closeApp() throws InterruptedException {
        ProgressJobsTest.closeApp();
    }

    /**
     * Device one picks a daily goal and studies the course; a second device (its own, empty app data
     * folder, the same cloud) signs in to the account: the settings come down and the course load
     * runs to its end, bringing the course's study day; the online spellcheck switched on comes down too.
     */
    @Test
    public void aSecondDeviceSigningInGetsTheAccountsGoalAndStudyDay() throws Exception {
        String uid = signIn("two@example.com");
        await(() -> AppUtils.needsConsentPrompt(main));
        int course = AppUtils.getOrCreateStoredValue(main);
        main.onSequence(new Sequence(0L, 9, 1)); // the More hub's daily goal row
        frame(); // the list lays out
        RecyclerView goals = main.getSupportFragmentManager().findFragmentByTag("settings_9").getView().findViewById(ResourceIds.settingsList);
        goals.scrollToPosition(3); // the last goal, scrolled into the screen
        frame();
        goals.findViewHolderForAdapterPosition(3).itemView.performClick();
        main.onSequence(new Sequence(0L, 18, 1)); // the More hub's course settings: the online spellcheck on
        frame();
        DialogsTest.tap(app.settings.PromptsAndSettingsTest.spellcheckSwitch(main.getSupportFragmentManager().findFragmentByTag("settings_18").getView()));
        new StudyTracker().addDuration(main, course, 20 * 60_000L); // as a game's end records it
        String day = "v1/users/" + uid + "/an/ds/d/" + course + "/1/du";
        await(() -> "1200".equals(String.valueOf(ProgressJobsTest.read(day))));

        secondDevice();
        assertEquals(1, AppPreferences.getLanguageSettings(main).getDailyGoal());
        main.signInWithEmailForm(1, "two@example.com", "secret12");
        await(() -> AppPreferences.isSynchronizationStatus(main, course, 2) && todaysStudy(course) > 0);
        assertEquals(uid, AppPreferences.getCurrentUserId(main));
        assertEquals(4, AppPreferences.getLanguageSettings(main).getDailyGoal());
        assertEquals(1, AppPreferences.getLanguageSettings(main).getOnlineSpellcheck());
        assertTrue(AppPreferences.isSynchronizationStatus(main, course, 2)); // the course load ran to its end
        assertEquals(20 * 60_000L, todaysStudy(course));
    }

    private long todaysStudy(int course) {
        long now = AppUtils.getCurrentTime();
        return ((long[]) new StudyTracker().getWeekDurations(main, now, now).get(0))[1];
    }

    /** Device one closes; device two starts with an empty app data folder (the cloud stays). */
    private void secondDevice() throws Exception {
        started.pause().stop().destroy();
        ProgressJobsTest.closeApp();
        StatsDatabase.releaseInstance();
        ProgressDatabase.releaseInstance();
        Context ctx = RuntimeEnvironment.getApplication();
        String[] prefs = new File(ctx.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs)
            ctx.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        for (File dir : new File[]{ctx.getFilesDir(), ctx.getDatabasePath("x").getParentFile()})
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        startMain();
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
    public void alphabetProgressAboveTheCloudsIsKeptBySync() {
        String uid = signIn("abc@example.com");
        Application app = (Application) main.getApplication();
        await(() -> !app.isSyncLocked());
        int course = AppUtils.getOrCreateStoredValue(main);
        // this device finished subtopic 11 of topic 13; the cloud still holds it half done
        UserDataDatabase.getInstance(main).execSQL("insert into progressAbc (languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) "
                + "values (" + course + ", 13, 11, 0, 0, 1, 6, 1)");
        Map<String, Object> half = new HashMap<>();
        half.put("pr", 0.5);
        half.put("ed", 5L);
        FirebaseDatabase.getInstance().getReference("v1/users/" + uid + "/cs/" + course + "/1/sp/13_11").setValue(half);
        // the course's alphabet pulled again, as after the dashboard marks it unsynced
        AppPreferences.setSynchronizationStatus(main, course, 1, false);
        new ProgressSyncManager().startLoad(main, course, 1, 1);
        await(() -> !app.isSyncLocked());
        Cursor c = UserDataDatabase.getInstance(main).rawQuery("Select SUM(Progress) from progressAbc where TopicID = 13 and SubtopicID = 11");
        c.moveToFirst();
        assertEquals(1f, c.getFloat(0), 0f);
        c.close();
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

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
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
