/*
 * Runs the first-start onboarding in SplashActivity against the local server, covering two flows.
 * The answers on the consent page (pager item 16) are saved to AppPreferences and can later be
 * changed from MainActivity's settings. An invite link's ref value is stored on the first start,
 * so the next start's MainActivity shows the referral prompt. walkTo drives the pager by answering
 * each page that needs input and otherwise tapping next or back. nextStart finishes one onboarding
 * and builds MainActivity from the Intent that the following start launches. After each test the
 * process is reset and Firebase signs out.
 */
package onboarding;

import static onboarding.OnboardingFlowTest.host;
import static onboarding.OnboardingFlowTest.page;
import static onboarding.OnboardingFlowTest.tapRow;
import static onboarding.OnboardingFlowTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.billing.CompletedCourses;
import app.res2.ResourceIds;
import app.res2.StringIds;
import dialogs.DialogsTest;
import localserver.LocalServer;

/** The EU consent answers saved and changed in the settings, and a friend's invite link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ConsentAndInviteTest {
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

    /** Each test is a new app process: the app's singletons go with the old one's files. */
    @After
    public void newProcess() {
        GamesTest.newProcess();
        FirebaseAuth.getInstance().signOut();
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Walks a child's first start as a user up to page stop, or to its end (-1). */
    private static void walkTo(SplashActivity a, int stop) {
        // The walk takes at most 40 steps. It stops early when the activity finishes or the pager
        // reaches stop. Passing -1, an index the pager does not use, walks until the activity
        // finishes or the steps run out.
        for (int step = 0; step < 40 && !a.isFinishing() && host(a).pager.getCurrentItem() != stop; step++) {
            int i = host(a).pager.getCurrentItem();
            // Pages are answered by their index. A page answered here is then moved on from by the
            // tap at the end of the loop.
            if (i == 1) tapRow(a, app.R.id.recycler_view, 0);
            // The course list is tapped only while CompletedCourses holds none, so walking back
            // over page 2 leaves the choice as it is.
            if (i == 2 && new CompletedCourses(a).getCount() == 0) tapRow(a, ResourceIds.courseList, 0);
            if (i == 8 && AppPreferences.getUserAge(a) == 0) {      // ten years back on the wheel
                View wheel = view(a, app.R.id.year_picker);
                long t = SystemClock.uptimeMillis();
                float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // The finger lifts ten fifths of the wheel's height lower. For a 500-pixel wheel,
                // y moves by 10 × 500 / 5 = 1000 pixels within 300 ms.
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 10 * wheel.getHeight() / 5f, 0));
                OnboardingFlowTest.idle(a);
            }
            if (i == 9) tapRow(a, ResourceIds.focusList, 0);
            // continue skips the next-or-back tap at the end of the loop for this step.
            if (i == 11) { OnboardingFlowTest.tap(a, view(a, ResourceIds.notifySkipButton)); continue; }
            if (i == 16) return;                                     // the consent page answers for itself
            OnboardingFlowTest.tap(a, host(a).skipButton.isShown() ? host(a).backButton : host(a).nextButton);
        }
    }

    /** A first start in the Netherlands, walked to the EU consent page. */
    private static SplashActivity consentPage() {
        // The country is set on the server before the start, so the first start sees it.
        server.setCountry("NL");
        SplashActivity a = OnboardingFlowTest.start();
        walkTo(a, 16);
        // Fails if the walk ran out of steps or the activity finished before reaching page 16.
        assertEquals(16, host(a).pager.getCurrentItem());
        return a;
    }

    private static View shown(android.app.Activity a, int text) {
        View v = DialogsTest.find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(a.getString(text), v);
        return v;
    }

    private static void assertConsent(Context c, boolean... granted) {
        assertTrue(AppPreferences.isConsentScreenShow(c));
        // granted holds the expected values for settings 1 to 4 in order. Passing fewer than four
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i <= 4; i++) assertEquals("setting " + i, granted[i - 1], AppPreferences.isConsentSettings(c, i));
    }

    @Test
    public void anEuFirstStartsAgreementIsSaved() throws Exception {
        SplashActivity a = consentPage();
        RoutesTest.picture(a, "consent_page");
        // Before any answer is given, the consent screen is not yet marked as shown.
        assertFalse(AppPreferences.isConsentScreenShow(a));
        DialogsTest.tap(shown(a, R.string.consent_agree));
        assertConsent(a, true, true, true, true);
        // Agreeing moves the pager off the consent page.
        assertTrue(host(a).pager.getCurrentItem() != 16);
    }

    /**
     * The info page's choices are saved as chosen; the settings' consent page (the More tab's
     * privacy row) shows them on the next start and saves a change.
     */
    @Test
    public void theInfoPagesChoicesAreSavedAndTheSettingsPageChangesThem() throws Exception {
        SplashActivity a = consentPage();
        DialogsTest.tap(shown(a, R.string.consent_more_info));
        RoutesTest.picture(a, "consent_info_page");
        DialogsTest.tap(shown(a, R.string.consent_analytics_storage));
        DialogsTest.tap(shown(a, R.string.consent_ad_user_data));
        DialogsTest.tap(shown(a, R.string.consent_save_choices));
        // After those two boxes are tapped, only settings 1 and 3 are granted.
        assertConsent(a, true, false, true, false);
        walkTo(a, -1);
        // Walking to the end finishes the onboarding, and the activity it starts next must be
        // MainActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The controller is built step by step so that selectTab can run after create and before
        // start, which opens MainActivity on the settings tab.
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).create();
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        OnboardingFlowTest.idle(main);
        DialogsTest.tap(shown(main, StringIds.m_privacy_policy));
        DialogsTest.tap(shown(main, R.string.consent_more_info));
        RoutesTest.picture(main, "settings_consent_info");
        assertTrue(((CheckBox) shown(main, R.string.consent_analytics_storage)).isChecked());
        assertFalse(((CheckBox) shown(main, R.string.consent_ad_storage)).isChecked());
        assertTrue(((CheckBox) shown(main, R.string.consent_ad_user_data)).isChecked());
        DialogsTest.tap(shown(main, R.string.consent_ad_storage));
        DialogsTest.tap(shown(main, R.string.consent_save_choices));
        // Tapping ad storage turns setting 2 on, while the other three keep the values saved on
        // the first start.
        assertConsent(main, true, true, true, false);
        assertTrue("the consent page closed", DialogsTest.find(main.getWindow().getDecorView(), main.getString(R.string.consent_info_title)) == null);
    }

    /** The first start's onboarding walked to its end, then the next start from the launcher. */
    private static MainActivity nextStart(SplashActivity first) {
        walkTo(first, -1);
        // A second SplashActivity is started, as from the launcher, and the Intent it launches is
        // used to build MainActivity.
        Intent next = shadowOf(OnboardingFlowTest.start()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        OnboardingFlowTest.idle(main);
        return main;
    }

    private static boolean referralPromptShown(MainActivity main) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The prompt is recognised by its title, formatted with the referrer reward from
        // RemoteConfigReader, inside the latest dialog, which must still be showing.
        String title = main.getString(StringIds.referralTitle, new app.media.RemoteConfigReader().getReferrerReward(main));
        return d != null && d.isShowing() && DialogsTest.find(d.getWindow().getDecorView(), title) != null;
    }

    @Test
    public void anInstallOpenedByAnInviteLinkShowsTheReferralPromptOnTheNextStart() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.languages.example/invite?ref=friend42"));
        // This checks that the manifest routes the invite link to SplashActivity before the test
        // starts that activity with it directly.
        assertEquals(SplashActivity.class.getName(), ctx().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        OnboardingFlowTest.idle(first);
        assertNotNull("the first start's onboarding", host(first));
        // The ref query value is stored during the first start, before the onboarding is walked.
        assertEquals("friend42", AppPreferences.getReferUserId(first));

        MainActivity main = nextStart(first);
        assertTrue(referralPromptShown(main));
    }

    @Test
    public void aPlainInstallNeverShowsTheReferralPrompt() {
        SplashActivity first = OnboardingFlowTest.start();
        OnboardingFlowTest.idle(first);
        // Without an invite link, the next start's latest dialog must not carry the referral
        // title.
        assertFalse(referralPromptShown(nextStart(first)));
    }
}
