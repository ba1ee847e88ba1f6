/*
 * Robolectric tests that drive MainActivity through sign-in sync, settings upload, study streaks,
 * remote config, guest passes, install referrers and tutorial videos, checking the local databases
 * and the Firebase database and Firestore. One LocalServer serves the whole class, and its address
 * reaches the app through the app.server.base system property. Each test first calls start to
 * build a returning guest in the main field, often signs in with signIn, then polls with await
 * until background work lands, reading cloud values through read. After each test, tearDown clears
 * the remote config template and runs closeApp, so the next test begins with drained tasks, closed
 * databases and no signed-in user.
 */
package app.progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.settings.SettingsTest.idle;
import static app.settings.SettingsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.billing.StudyTracker;
import app.media.RemoteConfigReader;
import app.model.Sequence;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.storage.Database;
import app.storage.UserDataDatabase;
import localserver.LocalServer;

/** Sign-in sync, setting upload, study time, remote config and guest passes, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProgressJobsTest {
    /**
     * The course that start selects; the streak test checks that the app's stored value for the
     * signed-in user equals it.
     */
    private static final int COURSE = 15;
    /**
     * Static so one server spans every test in the class, started before the first and stopped
     * after the last.
     */
    private static LocalServer server;
    /**
     * Set only by start, so every helper that reads main needs start to have run first in the
     * test.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // The base URL is built from getPort after start, and the property has to be in place
        // before any test builds MainActivity.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws InterruptedException {
        // A template set by one test, such as the remote config test, would otherwise reach the
        // next test's fetch.
        FirebaseRemoteConfig.setTestTemplate(null);
        closeApp();
    }

    /**
     * The app's AsyncTasks (the home screen's LevelProgressTask, ...) and card inflations finish before the databases
     * close: one running later would reopen them on this test's files for the next. The next test
     * starts signed out.
     */
    public static void closeApp() throws InterruptedException {
        // Up to 800 rounds of 25 ms, about 20 seconds, and it stops early once no task is running
        // or queued; idling in between lets tasks' results posted to the main looper run.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 800 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            idle();
            Thread.sleep(25);
        }
        // the dashboard's cards inflate on a shared background thread: their views land in this test
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            idle();
        }
        // The databases close only after the tasks above have drained, so nothing reopens them;
        // signing out comes last.
        UserDataDatabase.closeAll();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void guestProgressIsMergedIntoTheAccountOnTheUsersChoice() {
        int course = startAsGuestWithAKnownWord();
        String uid = signIn("merge@example.com");
        // The negative button keeps the guest's word: afterwards the account is current, word 3 is
        // still known and the languages database holds no progressWords rows.
        tap(syncDialog().findViewById(ResourceIds.negativeButton));
        assertEquals(uid, AppPreferences.getCurrentUserId(main));
        assertTrue(AppUtils.isItemKnown(main, course, 2, 3));
        assertEquals(0, count(UserDataDatabase.getLanguagesInstance(main), "progressWords"));
    }

    @Test
    public void replacingKeepsTheGuestProgressOutOfTheAccount() {
        int course = startAsGuestWithAKnownWord();
        signIn("replace@example.com");
        // The positive button replaces instead: the word is no longer known, one progressWords row
        // stays in the languages database, and both databases end up with the same Courses count.
        tap(syncDialog().findViewById(ResourceIds.positiveButton));
        assertFalse(AppUtils.isItemKnown(main, course, 2, 3));
        assertEquals(1, count(UserDataDatabase.getLanguagesInstance(main), "progressWords"));
        assertEquals(count(UserDataDatabase.getLanguagesInstance(main), "Courses"), count(UserDataDatabase.getInstance(main), "Courses"));
    }

    @Test
    public void aDailyGoalChosenOnItsScreenIsUploaded() {
        start();
        String uid = signIn("goal@example.com");
        // await does not fail on timeout; if the prompt never becomes due, the assertions further
        // down report it.
        await(() -> AppUtils.needsConsentPrompt(main));
        // The fragment tag follows the Sequence's middle value: 9 opens settings_9, as 36 and 34
        // open settings_36 and settings_34 below.
        main.onSequence(new Sequence(0L, 9, 1));
        idle();
        RecyclerView goals = main.getSupportFragmentManager().findFragmentByTag("settings_9").getView().findViewById(ResourceIds.settingsList);
        int last = goals.getAdapter().getItemCount() - 1;
        // RecyclerView has no view holder for a row that is not laid out, so the last row is
        // scrolled in and laid out before it is clicked.
        goals.scrollToPosition(last);
        idle();
        goals.findViewHolderForAdapterPosition(last).itemView.performClick();
        // The goal lands under the user's id and the stored course value; with four rows, last is
        // 3, and both the preference and this value become 4.
        String path = "v1/users/" + uid + "/cg/go/" + AppUtils.getOrCreateStoredValue(main) + "/st";
        // Both sides go through String.valueOf because the snapshot may hold a number type; a
        // missing value reads "null" and never matches.
        await(() -> String.valueOf(last + 1).equals(String.valueOf(read(path))));
        assertEquals(last + 1, AppPreferences.getLanguageSettings(main).getDailyGoal());
        assertEquals(String.valueOf(last + 1), String.valueOf(read(path)));
    }

    @Test
    public void studyTimeBuildsTheStreakAndSyncsItWithTheCloud() {
        start();
        String uid = signIn("streak@example.com");
        await(() -> AppUtils.needsConsentPrompt(main));
        int lang = AppUtils.getOrCreateStoredValue(main);
        int today = AppUtils.getTodayDayNumber();
        // the cloud holds a 3-day streak that ended yesterday
        Map<String, Object> remote = new HashMap<>();
        // After a day of study, the expected streak {4, 4, today, 100} matches these values: both
        // 3s become 4, yesterday moves to today and 100 is kept.
        remote.put("bs", 3);
        remote.put("ls", 3);
        remote.put("ld", today - 1);
        remote.put("td", 100);
        remote.put("ed", 1);
        FirebaseDatabase.getInstance().getReference("v1/users/" + uid + "/an/ds/s/" + lang).updateChildren(remote);

        // 90 500 ms is stored as "90" seconds below, so the half second is dropped.
        new StudyTracker().addDuration(main, lang, 90_500L);
        String day = "v1/users/" + uid + "/an/ds/d/" + lang + "/1"; // the day's slot (cycle) 1
        // Waits for both the day slot's duration and the streak length to reach the cloud, since
        // they are written separately.
        await(() -> read(day + "/du") != null && "4".equals(String.valueOf(read("v1/users/" + uid + "/an/ds/s/" + lang + "/ls"))));

        assertEquals("90", String.valueOf(read(day + "/du")));
        assertEquals(String.valueOf(today), String.valueOf(read(day + "/da")));
        assertEquals(COURSE, lang);
        assertArrayEquals(new int[]{4, 4, today, 100}, new StudyTracker().getStreak(main, lang));
        assertEquals("4", String.valueOf(read("v1/users/" + uid + "/an/ds/s/" + lang + "/ls")));
    }

    @Test
    public void remoteConfigIsFetchedAtStartAndReadByItsGetters() {
        // The JSON gives only the easy and smart counts; the reader returns 0 for the third, so
        // the result is {3, 4, 0}.
        FirebaseRemoteConfig.setTestTemplate(Collections.singletonMap("Hints", "{\"new_user\":{\"easy\":3,\"smart\":4}}"));
        start();
        assertArrayEquals(new int[]{3, 4, 0}, new RemoteConfigReader().getNewUserHintCounts(main));
    }

    @Test
    public void guestPassShowsTheInviteCountAndSharesANewPass() {
        start();
        String uid = signIn("pass@example.com");
        await(() -> AppUtils.needsConsentPrompt(main));
        Map<String, Object> profile = new HashMap<>();
        // Two invites used out of the five the screen shows as its limit, read back as "2/5".
        profile.put("profile", Collections.singletonMap("guest_pass_invited", 2));
        FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(uid).set(profile);
        main.onSequence(new Sequence(0L, 36, 1));
        idle();
        View screen = main.getSupportFragmentManager().findFragmentByTag("settings_36").getView();
        assertEquals("2/5", ((TextView) screen.findViewById(ResourceIds.countView)).getText().toString());

        tap(screen.findViewById(ResourceIds.inviteContainerTracker));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The pass code is the text after "code=", whose 5 characters are skipped; the g_p
        // document under that code has to name the inviting user.
        String code = text.substring(text.indexOf("code=") + 5);
        assertEquals(uid, FirebaseFirestore.getInstance().collection("g_p").document(code).get().getResult().get("uid"));

        // at the limit, an invite whose count comes after the screen is gone: no message over nothing, no crash
        profile.put("profile", Collections.singletonMap("guest_pass_invited", 5));
        FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(uid).set(profile);
        View invite = screen.findViewById(ResourceIds.inviteContainerTracker);
        // Raw down and up events go through the view's own touch handling, unlike tap; the screen
        // is then removed and the looper idled, and the check passes if nothing throws.
        invite.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        invite.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentByTag("settings_36")).commitNow();
        idle();
    }

    @Test
    public void anAdClickInstallReferrerIsRecordedAtSignIn() {
        start();
        // Installed before signIn so the referrer service resolves when sign-in reads it.
        playStoreReferrer("utm_source=ads&gclid=abc123");
        String uid = signIn("referrer@example.com");
        await(() -> uid.equals(AppPreferences.getLastTrackedUserId(main)));
        Map<?, ?> data = (Map<?, ?>) FirebaseFirestore.getInstance().collection("tracking").document(uid).get().getResult().get(main.getPackageName());
        assertEquals("abc123", data.get("gclid"));
        // The 5 comes from the click timestamp that the stub service in playStoreReferrer answers.
        assertEquals("5", String.valueOf(data.get("referrer_click_timestamp_seconds")));
        assertTrue(AppPreferences.isOnboardingAdParam(main));
    }

    @Test
    public void aTutorialVideoPlayedFromTheListIsMarkedWatched() {
        start();
        main.onSequence(new Sequence(0L, 34, 1));
        idle();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("settings_34").getView().findViewById(ResourceIds.tutorialsRecyclerView);
        // The list's adapter is set later than the screen, so the test waits for it before reading
        // rows.
        await(() -> list.getAdapter() != null);
        idle();
        View video = list.findViewHolderForAdapterPosition(2).itemView; // the category's second video
        assertEquals(View.INVISIBLE, video.findViewById(ResourceIds.tutorialWatched).getVisibility());
        video.performClick();

        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("https://videos.example/reviewing-words", play.getStringExtra("url"));
        // The player activity is created with the intent and destroyed, and then the list is read
        // again, since its rows may have been rebound.
        Robolectric.buildActivity(YoutubePlayerActivity.class, play).setup().destroy();
        idle();
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(ResourceIds.tutorialWatched).getVisibility());
        // The row next to it stays unmarked: only the video that was played is marked.
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(ResourceIds.tutorialWatched).getVisibility());
    }

    // ---- helpers ----

    /** A Play Store whose install-referrer service answers the given referrer. */
    private void playStoreReferrer(String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // The store package is installed and a ResolveInfo added so the bind intent below resolves
        // to the referrer service component.
        shadowOf(main.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = store.packageName;
        info.serviceInfo.name = service.getClassName();
        info.serviceInfo.applicationInfo = store.applicationInfo;
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        answer.putLong("referrer_click_timestamp_seconds", 5);
                        answer.putLong("install_begin_timestamp_seconds", 6);
                        return answer;
                    }
                });
    }

    /** A returning guest learning course 15. */
    private int start() {
        // With the first start switched off and the course already selected, MainActivity opens as
        // for a returning guest.
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        new CompletedCourses(RuntimeEnvironment.getApplication()).select(COURSE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return COURSE;
    }

    /** A returning guest who knows word 3 of the course. */
    private int startAsGuestWithAKnownWord() {
        int course = start();
        // The word is stored with the same arguments that the merge and replace tests later pass
        // to isItemKnown.
        AppUtils.updateProgress(main, course, 2, 3, true);
        return course;
    }

    /** Signs in through the app's e-mail form, as the profile's sign-in screen does. */
    private String signIn(String email) {
        // The account is created directly, then signed out, so the app's e-mail form signs into an
        // existing account; the wait covers both the form's progress flag and the signed-in user.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12").getResult().getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        main.signInWithEmailForm(1, email, "secret12");
        await(() -> !main.isLoginInProgress && FirebaseAuth.getInstance().getCurrentUser() != null);
        return uid;
    }

    /** The dialog that asks whether to merge the guest progress or replace. */
    private Dialog syncDialog() {
        String title = main.getString(StringIds.SYNC_DIALOG_TITLE);
        // Only a showing dialog whose title view holds the sync title counts; when none matches,
        // the test fails with an AssertionError.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(ResourceIds.title);
            if (d.isShowing() && t != null && t.getText().toString().equals(title)) return d;
        }
        throw new AssertionError("no sync dialog");
    }

    private static int count(Database db, String table) {
        // count(*) always yields one row, so the cursor is moved to it, read and then closed.
        Cursor c = db.rawQuery("select count(*) from " + table);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static Object read(String path) {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local.
        Object[] out = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling lets the listener run; if it has not fired yet, or the read is cancelled, null is
        // returned, so callers poll with await.
        idle();
        return out[0];
    }

    private static void await(BooleanSupplier done) {
        // At most 800 rounds of 25 ms, about 20 seconds; an interrupt is turned into an
        // AssertionError, and the final idle runs work that was posted just as the condition came
        // true.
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
