/*
 * Robolectric tests that drive MainActivity's sign-in and account screens against a LocalServer,
 * whose address reaches the app through the app.server.base system property. Each test builds a
 * fresh MainActivity, opens a screen either by tag through openScreen or through the welcome
 * screen, types into its EditText fields and submits. It then polls with await until the server's
 * recorded mails or resets, FirebaseAuth or AppPreferences show the outcome. Dialog checks read
 * the text of every TextView in the latest dialog that is still showing.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import ui.profile.ForgotPasswordFragment;
import ui.profile.RegisterFragment;
import ui.profile.SignInWithEmailFragment;
import ui.profile.WelcomeFragment;

/**
 * Sign-in and account jobs of AuthOnboardingActivity, reached from the profile screens (ui.profile) on
 * MainActivity, their host, for a returning user.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * One server for the whole class: started before the first test and stopped after the last.
     */
    private static LocalServer server;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        // Port 0 lets the server take any free port; the property is set before any activity is
        // built, so the app's requests go to this server.
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startMain() {
        // Set before the activity is built, so its creation already reads the first-start flag as
        // off.
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume; idle then runs whatever
        // those steps posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndSavesTheNickname() {
        RegisterFragment register = openRegister();
        fill(register, R.id.nameInput, "Anna");
        fill(register, R.id.emailInput, "anna@example.com");
        fill(register, R.id.passwordInput, "secret12");
        register.submitForm();
        // the nickname is saved when the app has the server's answer, after the server took the mail
        await(() -> server.getAccountMails().contains("anna@example.com") && !AppPreferences.getUserNickName(main).isEmpty());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertEquals("anna@example.com", user.getEmail());
        // Email sign-up stores type 5, while the provider test below expects 2.
        assertEquals(5, AppPreferences.getUserSignInType(main));
        assertEquals("Anna", AppPreferences.getUserNickName(main));
    }

    @Test
    public void signUpWithAnEmailInUseTellsWhichSignInMethodItUses() {
        // The account is made and then signed out, so the registration meets an address already in
        // use while nobody is signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret12");
        FirebaseAuth.getInstance().signOut();
        RegisterFragment register = openRegister();
        fill(register, R.id.nameInput, "Bob");
        fill(register, R.id.emailInput, "bob@example.com");
        fill(register, R.id.passwordInput, "other123");
        register.submitForm();
        // The expected text is the provider_message format filled with the email_and_password
        // string.
        String expected = main.getString(R.string.provider_message, main.getString(R.string.email_and_password));
        await(() -> dialogText().contains(expected));
        // await returns quietly on a timeout, so this assertion is what fails when the dialog
        // never appears.
        assertTrue(dialogText().contains(expected));
    }

    @Test
    public void signInWithEmailFinishesTheLogin() {
        String uid = account("carl@example.com", "secret12");
        SignInWithEmailFragment signIn = openSignIn();
        fill(signIn, R.id.emailInput, "carl@example.com");
        fill(signIn, R.id.passwordInput, "secret12");
        signIn.submitForm();
        // Waits on the id the app stores, which is written only once the app has handled the
        // signed-in user.
        await(() -> uid.equals(AppPreferences.getCurrentUserId(main)));

        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(uid, AppPreferences.getCurrentUserId(main));
        assertEquals("carl@example.com", AppPreferences.getUserMail(main));
        assertFalse(main.isLoginInProgress);
    }

    @Test
    public void refusedSignInsLeaveNobodySignedIn() {
        account("dora@example.com", "secret12");
        SignInWithEmailFragment signIn = openSignIn();
        fill(signIn, R.id.emailInput, "dora@example.com");
        fill(signIn, R.id.passwordInput, "wrong-pass");
        signIn.submitForm();
        // Only the looper is drained here: the refusal and its dialog must already be visible
        // without any wait in real time.
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(dialogText().contains(main.getString(R.string.account_error_message)));

        // The second attempt keeps the right password but empties the email, which must be refused
        // with a different message.
        fill(signIn, R.id.emailInput, "");
        fill(signIn, R.id.passwordInput, "secret12");
        signIn.submitForm();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(main.isLoginInProgress);
        assertTrue(dialogText().contains(main.getString(R.string.email_fail_message)));
    }

    @Test
    public void passwordResetRequestReachesTheServer() {
        account("erik@example.com", "secret12");
        ForgotPasswordFragment forgot = new ForgotPasswordFragment();
        // The email is set before the fragment is opened and its view is made.
        forgot.setEmailText("erik@example.com");
        open(forgot, "performance_password_forgot_fragment_tag");
        idle();
        forgot.submitEmail();
        await(() -> server.getPasswordResets().contains("erik@example.com"));
        assertTrue(server.getPasswordResets().contains("erik@example.com"));
    }

    @Test
    public void providerSignInReachesHandleFirebaseUser() {
        // A real touch, not a click call, because the buttons react to touch events.
        tap(openSignIn().getView().findViewById(R.id.yahooButton));
        await(() -> AppPreferences.getCurrentUserId(main) != null);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertEquals(user.getUid(), AppPreferences.getCurrentUserId(main));
        assertEquals(2, AppPreferences.getUserSignInType(main));
        assertFalse(main.isLoginInProgress);
    }

    // ---- helpers ----

    private static String account(String email, String password) {
        // The task's result is read at once, so this relies on the account creation having
        // finished by the time the call returns.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).getResult().getUser().getUid();
        // Signing out leaves the test to start with nobody signed in.
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    private void open(Fragment f, String tag) {
        main.openScreen(f, tag);
        idle();
    }

    private WelcomeFragment openWelcome() {
        main.openSignIn(true);
        idle();
        // The welcome screen is registered under the register tag, so it is looked up by that tag.
        return (WelcomeFragment) main.getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag");
    }

    private RegisterFragment openRegister() {
        openWelcome().openRegister();
        idle();
        // The register screen is found by type, not tag; if none is present the test fails with an
        // AssertionError.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RegisterFragment) return (RegisterFragment) f;
        throw new AssertionError("no RegisterFragment");
    }

    private SignInWithEmailFragment openSignIn() {
        SignInWithEmailFragment f = SignInWithEmailFragment.newInstance(null, true);
        open(f, "performance_sign_in_fragment_tag");
        return f;
    }

    private static void fill(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        // With no dialog, or one already dismissed, the result is an empty string, so every
        // contains check fails.
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Each TextView's text is followed by a newline, so callers match substrings within one
        // view's text.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the view as a finger would (the app's buttons take touches). */
    private static void tap(View v) {
        // Half a pixel is added to land inside the middle pixel; both events share down time 0 and
        // are 10 ms apart.
        float x = v.getWidth() / 2f + 0.5f, y = v.getHeight() / 2f + 0.5f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with a 25 ms sleep, about five seconds in all, draining the looper
     * each round, and never fails by itself.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Turned into an AssertionError because the test methods declare no checked
                // exceptions.
                throw new AssertionError(e);
            }
        }
        // A last drain runs the work posted by whatever made the condition true.
        idle();
    }
}
