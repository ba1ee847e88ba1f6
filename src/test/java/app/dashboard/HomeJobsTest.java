package app.dashboard;

import static app.dashboard.HomeTest.find;
import static app.dashboard.HomeTest.fragment;
import static app.dashboard.HomeTest.launch;
import static app.dashboard.HomeTest.settle;
import static app.dashboard.HomeTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.NPSActivity;
import com.norvotix.dutch.R;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.billing.CompletedCourses;
import app.billing.ProgressCalculator;
import app.billing.StudyTracker;
import app.ui.levelpicker.LevelsListFragment;
import app.ui.levelpicker.LevelsMainFragment;
import localserver.LocalServer;

/** Home jobs beyond HomeTest: the upgrade card, the course list, the update, rating and NPS prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static LocalServer server;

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

    /** The next test starts signed out. */
    @After
    public void signOut() {
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
    }

    /** Topic 1 holds a level-2 subtopic: an unpaid learner's cards end with the upgrade card. */
    @Test
    public void upgradeCardCountsTheHiddenSubtopicsAndOpensTheLevelPicker() {
        MainActivity main = launch(R.id.nav_home);
        app.dashboard2.DashboardFragment words = HomeTest.wordsDashboard(main);
        View topic = words.listContainer.getChildAt(0);
        HomeTest.openFirstTopic(words);
        // the cards are inflated off the main thread, the upgrade card last
        for (int i = 0; i < 10 && find(topic, main.getString(R.string.viewMoreUpgrade)) == null; i++) settle();
        assertNotNull(find(topic, main.getString(R.string.addWordsCategory, "1")));
        tap(find(topic, main.getString(R.string.viewMoreUpgrade)));
        LevelsMainFragment picker = fragment(main.getSupportFragmentManager(), LevelsMainFragment.class);
        assertNotNull(picker);
        assertEquals(2, fragment(picker.getChildFragmentManager(), app.ui.levelpicker.LessonFragment.class).type);
    }

    static LevelsListFragment openCourses(MainActivity main) {
        LevelsMainFragment picker = HomeTest.openLevels(main);
        tap(picker.getView().findViewById(R.id.course_picker));
        LevelsListFragment list = fragment(main.getSupportFragmentManager(), LevelsListFragment.class);
        assertEquals(3, list.adapter.getItemCount()); // the shipped course, German, then English
        return list;
    }

    /** A list once its window has laid it out (its rows on screen are bound). */
    static RecyclerView laidOut(RecyclerView list) {
        settle();
        return list;
    }

    static File file(File dir, String path) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    /** Delete mode removes the chosen course from the list with its files, and only its files. */
    @Test
    public void deletingACourseRemovesOnlyThatCoursesFiles() throws Exception {
        MainActivity main = launch(R.id.menu_you);
        LevelsListFragment list = openCourses(main);
        File db = main.getDatabasePath("x").getParentFile();
        File sounds = new File(main.getFilesDir(), "SoundsDirectory");
        File alphabet17 = file(db, "FEL_Alphabet_Android_17.db"), alphabet15 = file(db, "FEL_Alphabet_Android_15.db");
        File words17 = file(sounds, "Words/17/1.mp3"), words15 = file(sounds, "Words/15/1.mp3");
        File phrases17 = file(sounds, "Phrases/17/1.mp3");

        list.editButton.performClick();
        settle();
        list.courseList.scrollToPosition(1);
        View row = laidOut(list.courseList).findViewHolderForAdapterPosition(1).itemView;
        app.settings.SettingsTest.tap(row.findViewById(R.id.courseDeleteButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.settings.SettingsTest.tap(find(dialog.getWindow().getDecorView(), main.getString(R.string.deleteCourseSecondButton)));

        assertEquals(2, list.adapter.getItemCount());
        assertEquals(View.VISIBLE, list.editButton.getVisibility()); // two courses left to delete from
        assertFalse(alphabet17.exists());
        assertFalse(words17.exists());
        assertFalse(phrases17.exists());
        assertTrue(alphabet15.exists());
        assertTrue(words15.exists());
    }

    /** Tapping another course's open row makes it the current course. */
    @Test
    public void choosingAnotherCourseSwitchesTheCurrentCourse() {
        MainActivity main = launch(R.id.menu_you);
        LevelsListFragment list = openCourses(main);
        list.courseList.scrollToPosition(1);
        View row = laidOut(list.courseList).findViewHolderForAdapterPosition(1).itemView;
        // the course's card opens its row; the row's open part switches to the course
        app.settings.SettingsTest.tap(row.findViewById(R.id.courseCard));
        app.settings.SettingsTest.tap(row.findViewById(R.id.courseExpandable));
        assertEquals(17, AppUtils.getOrCreateStoredValue(main));
        assertTrue(new CompletedCourses(main).getCourses().contains(17));
    }

    /** A flexible update downloads, then the ready dialog (title, button) installs it on close. */
    @Test
    public void flexibleUpdateShowsTheReadyDialogAndInstallsOnClose() {
        MainActivity main = launch(R.id.menu_you);
        FakeAppUpdateManager fake = new FakeAppUpdateManager(main);
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        main.appUpdateManager = fake;
        main.checkForAppUpdate();
        settle();
        assertTrue(fake.isConfirmationDialogVisible());
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        settle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(main.getString(R.string.Update_Dialog_Title_Text),
                ((TextView) dialog.findViewById(R.id.messageTitleText)).getText().toString());
        assertEquals(main.getString(R.string.Update_Dialog_Btn_Text),
                ((TextView) dialog.findViewById(R.id.messageOkText)).getText().toString());
        app.settings.SettingsTest.tap(dialog.findViewById(R.id.messageOkLayout));
        assertTrue(AppPreferences.isShowWhatsNewScreen(main));
    }

    /** A learner past the session and bee limits: the NPS survey starts when MainActivity resumes. */
    static void dueForSurvey() {
        Context ctx = RuntimeEnvironment.getApplication();
        new CompletedCourses(ctx).select(HomeTest.COURSE);
        AppPreferences.incrementAppSessionCount(ctx);
        AppPreferences.incrementAppSessionCount(ctx);
        new ProgressCalculator().addRewards(ctx, 2, 0, 150);
    }

    @Test
    public void npsSurveyStartsForALearnerPastTheLimitsInItsHost() {
        dueForSurvey();
        MainActivity main = launch(R.id.menu_you);
        ShadowActivity.IntentForResult nps = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NPSActivity.class.getName(), nps.intent.getComponent().getClassName());
        assertEquals(987, nps.requestCode);
        assertTrue(AppPreferences.getSurveyLastShowTime(main) > 0);
        Activity host = Robolectric.buildActivity(NPSActivity.class, nps.intent).setup().get();
        assertTrue(((androidx.fragment.app.FragmentActivity) host).getSupportFragmentManager()
                .findFragmentByTag("NpsFragment") instanceof app.rating.NpsFragment);
    }

    /** A pending Play rating request goes first: it is used up and the survey waits. */
    @Test
    public void pendingRatingRequestGoesBeforeTheSurvey() {
        dueForSurvey();
        AppPreferences.setNeedShowGoogleInAppReview(RuntimeEnvironment.getApplication(), true);
        MainActivity main = launch(R.id.menu_you);
        assertFalse(AppPreferences.isNeedShowGoogleInAppReview(main));
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(next == null || !NPSActivity.class.getName().equals(next.intent.getComponent().getClassName()));
        assertEquals(0, AppPreferences.getSurveyLastShowTime(main));
    }

    /** A learner who studied 20 minutes today and earned 40 bees in the shipped course. */
    static void studied() {
        Context ctx = RuntimeEnvironment.getApplication();
        new CompletedCourses(ctx).select(HomeTest.COURSE);
        new ProgressCalculator().addRewards(ctx, 2, 0, 40);
        new StudyTracker().addDuration(ctx, HomeTest.COURSE, 20 * 60_000L);
    }

    /** A learner signed in on an earlier start who studied today, on the You tab once its start has settled. */
    static app.review.list.DashboardFragment signedInLearnerOnYouTab() {
        // the auth stand-in keeps its accounts for the whole test run: a new address each time
        com.google.firebase.auth.FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann" + System.nanoTime() + "@example.com", "secret1");
        MainActivity main = launch(R.id.menu_you);
        assertTrue(main.isUserSignedIn());
        studied();
        main.selectTab(R.id.menu_you);
        // a signed-in start syncs, then selects the tab again (refreshStatus): wait for a settled tab
        for (int i = 0, same = 0; i < 20 && same < 3; i++) {
            androidx.fragment.app.Fragment tab = main.tabFragment;
            settle();
            same = tab == main.tabFragment ? same + 1 : 0;
        }
        return (app.review.list.DashboardFragment) main.tabFragment;
    }

    /** Clearing the You pager's pages while one shows drops that page and its fragment. */
    @Test
    public void clearingTheYouPagerDropsTheShownPage() {
        MainActivity main = launch(R.id.menu_you);
        app.review.list.DashboardFragment you = (app.review.list.DashboardFragment) main.tabFragment;
        RecyclerView pages = (RecyclerView) you.pagerController.getViewPager().getChildAt(0);
        assertEquals(1, pages.getChildCount());
        you.pagerAdapter.clearItems();
        pages.requestLayout();
        settle();
        assertEquals(0, pages.getChildCount());
        assertNull(fragment(you.getChildFragmentManager(), app.review.list.YouProfileFragment.class));
    }

    /** The profile's history button appears once there is history; its screen lists the course with its bees. */
    @Test
    public void profileHistoryListsTheStudiedCourseWithItsBees() {
        app.review.list.DashboardFragment you = signedInLearnerOnYouTab();
        MainActivity main = (MainActivity) you.getActivity();
        app.review.list.YouProfileFragment profile = fragment(you.getChildFragmentManager(), app.review.list.YouProfileFragment.class);
        View button = profile.getView().findViewById(R.id.purchase_history_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(button);
        app.review.list.HistoryFragment history = fragment(main.getSupportFragmentManager(), app.review.list.HistoryFragment.class);
        assertNotNull(history);
        for (int i = 0; i < 10 && history.adapter == null; i++) settle();
        RecyclerView rows = laidOut(history.getView().findViewById(R.id.rl));
        // the course entry carries the course's bee total (the 40 earned here and its earlier ones)
        int bees = new ProgressCalculator().calculate(main)[1];
        assertTrue(bees >= 40);
        assertNotNull(find(rows, main.getString(R.string.course_started, "Dutch", String.valueOf(bees))));
    }

    /** Signed in, the stats page's weekly chart shows today's minutes and the daily average. */
    @Test
    public void weeklyGoalChartShowsTodaysMinutesAndTheAverage() {
        app.review.list.DashboardFragment you = signedInLearnerOnYouTab();
        MainActivity main = (MainActivity) you.getActivity();
        you.pagerController.getViewPager().setCurrentItem(2, false);
        settle();
        app.review.list.YouStatsFragment stats = fragment(you.getChildFragmentManager(), app.review.list.YouStatsFragment.class);
        assertTrue(stats.items.stream().anyMatch(item -> item.getViewType() == 2));
        View chart = laidOut(stats.recyclerView);
        String color = AppUtils.getTextColor(main);
        assertEquals(main.getString(R.string.realtime_study_statistics_graph_daily_avg, "2").replace("#000000", color),
                ((TextView) chart.findViewById(R.id.dailyAvgValue)).getText().toString());
        assertTrue(((TextView) chart.findViewById(R.id.tvWeekData)).getText().toString().contains("20"));
    }

    /** A tap through the window, at the middle of the view as laid out. */
    static void tapOnScreen(Activity activity, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * A tap on the weekly chart opens the daily goal over the tab: it covers the tab and takes its
     * touches; back closes it, and the reminder time turned on it is saved as it closes.
     */
    @Test
    public void weeklyChartOpensTheDailyGoalOverTheTabAndBackClosesItSavingTheReminder() {
        app.review.list.DashboardFragment you = signedInLearnerOnYouTab();
        MainActivity main = (MainActivity) you.getActivity();
        you.pagerController.getViewPager().setCurrentItem(2, false);
        settle();
        View chart = main.findViewById(R.id.tablet_name_game_score);
        chart.requestRectangleOnScreen(new android.graphics.Rect(0, 0, chart.getWidth(), chart.getHeight()), true);
        settle();
        tapOnScreen(main, chart);
        androidx.fragment.app.Fragment goal = main.topScreen();
        assertTrue(goal instanceof app.settings.StreakGoalFragment);

        // the chart's place is covered: a second tap there reaches the goal screen, not the chart
        tapOnScreen(main, chart);
        assertEquals(goal, main.topScreen());
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof app.settings.StreakGoalFragment).count());

        android.widget.TimePicker time = goal.getView().findViewById(R.id.reminderTimePicker);
        time.setHour(7);
        time.setMinute(45);
        main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
        assertNull(main.topScreen());
        assertFalse(main.isFinishing());
        assertTrue(main.bottomBarContainer.isShown());
        assertArrayEquals(new int[]{7, 45}, AppPreferences.getLanguageSettings(main).getReminderTime());
    }
}
