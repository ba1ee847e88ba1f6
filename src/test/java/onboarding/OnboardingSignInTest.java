/*
 * Tests sign-in reached from the intro: the e-mail page refuses an empty form with a dialog and
 * signs in a known account. The account is created in FirebaseAuth and then signed out, so only
 * the form's login can sign it in. After the login tap the test polls real time and the main
 * looper until the pager leaves page 19, because the sync that follows ends on other threads. It
 * then checks which page the learner lands on and that page 20 never entered the history.
 */
package onboarding;

import static onboarding.OnboardingFlowTest.host;
import static onboarding.OnboardingFlowTest.idle;
import static onboarding.OnboardingFlowTest.page;
import static onboarding.OnboardingFlowTest.start;
import static onboarding.OnboardingFlowTest.tap;
import static onboarding.OnboardingFlowTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.SplashActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.res.ViewIds;
import app.res2.ResourceIds;
import localserver.LocalServer;

/**
 * Sign-in inside onboarding (pages 17-19). Its own class: the sign-in's sync uses the app's
 * process-wide singletons, which an earlier test in the same JVM leaves bound to its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OnboardingSignInTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // The server address is set before any activity starts, as in the other onboarding test
        // classes.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theIntroLeadsToSignInWhoseEmailPageRefusesEmptyFieldsAndSignsIn() {
        SplashActivity a = start();
        tap(a, view(a, ViewIds.skipText));
        OnboardingPagerFragment h = host(a);
        assertTrue(page(a) instanceof OnboardingSignInFragment);
        tap(a, view(a, ResourceIds.signInOtherButton));
        assertTrue(page(a) instanceof OnboardingRegisterFragment);
        h.moveForward();                      // back to the sign-in choice
        idle(a);
        assertTrue(page(a) instanceof OnboardingSignInFragment);
        tap(a, view(a, ResourceIds.signInAltButton));
        assertTrue(page(a) instanceof app.onboarding.SignInFragment);
        tap(a, view(a, ViewIds.loginButton));
        StringBuilder shown = new StringBuilder();
        // Every text in the latest dialog is gathered, so a failing assertion prints what was
        // actually shown.
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.toString().contains(a.getString(R.string.email_password_empty_title)));
        // Empty fields keep the pager on page 19.
        assertEquals(19, h.pager.getCurrentItem());

        // Creating and then signing out leaves an account the form can sign into, with no user
        // signed in beforehand.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eva@example.com", "secret12");
        FirebaseAuth.getInstance().signOut();
        ((EditText) view(a, ViewIds.emailInput)).setText("eva@example.com");
        ((EditText) view(a, ViewIds.passwordInput)).setText("secret12");
        tap(a, view(a, ViewIds.loginButton));
        // Up to 800 rounds of 25 ms each, about 20 s, ending as soon as the pager leaves page 19.
        for (int n = 0; n < 800 && h.pager.getCurrentItem() == 19; n++) {   // the sync ends on other threads
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle(a);
        // Signed in; with no synced progress (status 0) the email page sends the learner back to
        // the language page, and no other page acts on the result.
        assertFalse(AppPreferences.getCurrentUserId(a).isEmpty());
        assertEquals(1, h.pager.getCurrentItem());
        // Page 20 must never have entered the pager's history.
        assertFalse(h.history.contains(20));
    }

    /**
     * Appends the text of every TextView in the tree, depth first, one per line.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
