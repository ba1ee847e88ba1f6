package app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.internal.LocalStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.NPSActivity;
import com.norvotix.dutch.R;
import com.norvotix.fragments.nps.NpsFeedbackFragment;
import com.norvotix.utils.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.res2.ResourceIds;

/**
 * The NPS survey MainActivity starts when it is due (a score, feedback, the mark sent and the offer
 * after a high score), and the other prompts and pages the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class NpsTest {

    @org.junit.Before
    public void newBilling() {
        com.norvotix.utils.BillingManager.instance = null; // process-wide: created anew as in a new process
    }

    @After
    public void clearTemplate() {
        FirebaseRemoteConfig.setTestTemplate(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A returning user's MainActivity, with the survey due after `after` sessions. */
    private static MainActivity main(int after) {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        String nps = "{\"nps\":{\"show\":true,\"after\":" + after + ",\"afterbees\":-1,\"offer_score\":9,\"offer\":\"lifetime_50off\"}}";
        // the remote values as the last session fetched them, and as this one fetches them
        AppPreferences.setRemoteConfigJson(ctx, "AppValues", nps);
        FirebaseRemoteConfig.setTestTemplate(Collections.singletonMap("AppValues", nps));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        idle();
        return main;
    }

    private static Fragment page(NPSActivity nps, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return nps.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** The discount offer screen the offer popup opens once its animation ends. */
    private static Fragment offerShown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof onboarding.OfferPagerFragment) return f;
        return null;
    }

    @Test
    public void aDueSurveySendsTheScoreAndFeedback() {
        MainActivity main = main(0);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NPSActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<NPSActivity> c = Robolectric.buildActivity(NPSActivity.class, started).setup();
        NPSActivity nps = c.get();
        NpsFragment survey = (NpsFragment) nps.getSupportFragmentManager().findFragmentByTag("NpsFragment");
        // the score 9 is touched on the 0..10 row
        RecyclerView numbers = page(nps, 0).getView().findViewById(ResourceIds.npsNumberList);
        // the cell under the finger that holds 9
        float x = -1, y = 5;
        for (float px = 1; px < numbers.getWidth() && x < 0; px++) {
            View cell = numbers.findChildViewUnder(px, y);
            if (cell != null && numbers.getChildAdapterPosition(cell) == 9) x = px + 2;
        }
        // a finger down and up on the cell; the row is drawn again between the two
        long t = SystemClock.uptimeMillis();
        numbers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        numbers.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(9, survey.mark);
        survey.footerCard.performClick();
        assertEquals(1, AppPreferences.getShowSurvey(nps));

        page(nps, 1).getView().findViewById(ResourceIds.npsImproveButton).performClick();
        idle();
        Fragment feedbackPage = page(nps, 2);
        assertTrue(feedbackPage instanceof NpsFeedbackFragment);
        ((EditText) feedbackPage.getView().findViewById(ResourceIds.npsFeedbackInput)).setText("More verbs");
        idle();
        survey.footerCard.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, survey.pager.getCurrentItem());
        assertTrue(AppPreferences.isNeedShowGoogleInAppReview(nps));
        // 9 reaches the offer score: the report waits for the survey to close
        survey.footerCard.performClick();
        idle();
        assertTrue(nps.isFinishing());
        assertEquals(9, shadowOf(nps).getResultCode());
        c.pause().stop().destroy();
        // the score reaches the offer score: back on the main screen the discount offer follows
        shadowOf(main).receiveResult(started, shadowOf(nps).getResultCode(), null);
        for (int i = 0; i < 50 && offerShown(main) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); } // the offer's products are read on a background thread
        }
        assertNotNull(offerShown(main));

        List<?> calls = (List<?>) LocalStore.load("functions").get("REPORT_nps_report");
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) calls.get(calls.size() - 1)).get("data");
        assertEquals(9, ((Number) sent.get("mark")).intValue());
        assertEquals("More verbs", sent.get("feedback"));
        assertEquals(Boolean.FALSE, sent.get("rated"));
    }

    @Test
    public void theReferralPromptIsForAnInvitedInstallAndTheInformationPageOpens() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        // not invited: no referral prompt holds the later prompts back
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(main.promptManager.confirmDialog);
        assertTrue(main.promptManager.canShowPrompt(main));
        main.finish();

        // an install that came through a friend's invite, not signed in: its referral is offered
        AppPreferences.setReferUserId(ctx, "friend-uid");
        MainActivity invited = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(invited.promptManager.confirmDialog);

        // the More hub's information row opens the information page from the content storage
        org.greenrobot.eventbus.EventBus.getDefault().post(new events.GameEvent(5));
        idle();
        android.app.Dialog page = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        android.webkit.WebView web = page.findViewById(ResourceIds.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("html_pages/oldapp_newapp/16_1.html"));
    }

    @Test
    public void theSurveyWaitsForItsSessionsAndShowsOnce() {
        // three sessions are needed: the first start is not enough
        MainActivity main = main(3);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // an answered survey is not asked again
        AppPreferences.setShowSurvey(main, 1);
        for (int i = 0; i < 3; i++) AppPreferences.incrementAppSessionCount(main);
        assertFalse(main.showNpsIfDue());
        AppPreferences.setShowSurvey(main, 0);
        assertTrue(main.showNpsIfDue());
        // shown now: the next one waits 20 days
        assertFalse(main.showNpsIfDue());
    }
}
