/*
 * Checks the in-app notifications of a returning learner of course 15. Each test starts
 * MainActivity, then has the InAppNotifications instance fetch its texts from storage, polling
 * until the notifications file has a path; titles such as notification 52's are read from that
 * file. The checkNotification calls offer a notification under its rule, and removeNotification
 * and markAsRead retire it. The count, the enabled flag and the home tab's badge are then read
 * back to show each rule. Databases are closed after each test so the next one opens them fresh.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.billing.CompletedCourses;
import app.models.NotificationItem;
import app.res2.StringIds;
import app.storage.UserDataDatabase;
import endgame.InAppNotifications;

/** The in-app notifications of a returning learner: their texts, rules and the badge on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InAppNotificationsTest {
    private MainActivity main;
    /**
     * JUnit builds a new test object for each method, so each test gets its own instance.
     */
    private final InAppNotifications notifications = new InAppNotifications();

    @Before
    public void start() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        new CompletedCourses(RuntimeEnvironment.getApplication()).select(15);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the start-up work posted to the main looper finish before the download begins.
        idle();
        // the texts come from Storage, as the sign-in sync and the language screen fetch them
        notifications.downloadFromStorage(main);
        // Polls up to 100 idles without asserting; if the file never arrives, the later lookup of
        // notification 52's title fails instead.
        for (int i = 0; i < 100 && notifications.getNotificationFilePath(main) == null; i++) idle();
    }

    @After
    public void closeDatabases() {
        UserDataDatabase.closeAll();
    }

    @Test
    public void aNewNotificationIsCountedOnTheBadgeUntilItIsRead() {
        assertNull(main.bottomNavigation.getBadge(R.id.nav_home));
        notifications.checkNotification13(main);
        idle();
        // The idle before this read lets badge work posted to the main looper run.
        assertEquals(1, main.bottomNavigation.getBadge(R.id.nav_home).getNumber());
        ArrayList<?> list = notifications.getNotifications(main);
        assertEquals(1, list.size());
        assertEquals(main.getString(StringIds.notification_13_title), ((NotificationItem) list.get(0)).getTitle());

        notifications.removeNotification(main, 13, 0); // the list's close button
        // The badge is refreshed explicitly before the test checks that it is gone.
        main.refreshNotificationBadge();
        assertNull(main.bottomNavigation.getBadge(R.id.nav_home));
    }

    @Test
    public void oneShotPerSessionScheduledAndWeeklyRules() throws Exception {
        // one-shot: once read, 13 is not offered again
        notifications.checkNotification13(main);
        notifications.removeNotification(main, 13, 0);
        notifications.checkNotification13(main);
        // Checking again after reading adds nothing, and 13 reports itself disabled.
        assertEquals(0, notifications.getNotificationCount(main));
        assertFalse(notifications.isEnabled(main, 13));

        // per session: 52 (texts from the downloaded file) waits for the next session
        notifications.checkNotification52(main);
        assertEquals(0, notifications.getNotificationCount(main));
        // Lets the clock move on before the session is renewed; only after the new session does 52
        // count.
        Thread.sleep(5);
        AppPreferences.setAppSessionId(main);
        assertEquals(1, notifications.getNotificationCount(main));
        assertEquals("A gift for your return", notifications.getTitle(main, 52));

        // weekly: once read, 52 comes back only after seven days
        notifications.markAsRead(main, 52, 0);
        assertEquals(0, notifications.getNotificationCount(main));
        assertFalse(notifications.isEnabled(main, 52));

        // scheduled: a row shows once its time has come
        notifications.scheduleNotification(main, 12, AppUtils.getCurrentTime() - 1000L);
        // A time one second in the past is already due, so the row counts.
        assertEquals(1, notifications.getNotificationCount(main));
        // Rescheduling id 12 one hour ahead (3,600,000 ms) brings the count back to 0, so the
        // later call moved the same row instead of adding another.
        notifications.scheduleNotification(main, 12, AppUtils.getCurrentTime() + 3_600_000L);
        assertEquals(0, notifications.getNotificationCount(main));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
