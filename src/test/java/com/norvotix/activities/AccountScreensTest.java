/*
 * Drives the account screens of the You tab through MainActivity, a touch at a time, against a
 * LocalServer started once for the whole class. youTab builds a signed-out activity, keeps its
 * controller in a static field and opens the You tab. The tests then walk several paths: from the
 * sign-in prompt to the e-mail form; from the welcome screen to the register form, including the
 * right-to-left password toggle; and from a finished registration to the profile and the
 * delete-account confirmation. The await and idle helpers advance the main looper between steps,
 * so that posted work and replies from the server are handled before each check.
 */
package com.norvotix.activities;

import static dialogs.DialogsTest.find;
import static dialogs.DialogsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.model.Sequence;
import app.res2.StringIds;
import localserver.LocalServer;
import ui.profile.RegisterFragment;
import ui.profile.SignInWithEmailFragment;

/** The You tab's sign-in prompt, welcome screen, register form and profile, and the delete-account screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class AccountScreensTest {
    /**
     * Shared by every test in the class and started before any activity is built, so the app's
     * first request already goes to it.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // The app reads its server address from this property, so it must be set before youTab
        // builds the first activity.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void idle() {
        // Advances the main looper's clock by one second, which runs every delayed post due within
        // it, such as a fragment transaction or an expand animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Polls up to 200 times. Each round advances the looper 100 ms and then sleeps 25 ms of real
     * time, so that work on background threads and the server can land. The bound is therefore 20
     * s of looper time and about 5 s of wall time, after which the final assertion fails.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** A returning learner, signed out, on the You tab, once its sign-in prompt is built. */
    private static ActivityController<MainActivity> controller;

    /**
     * Marks the start as a returning learner's, so MainActivity opens its tabs rather than
     * onboarding. setup() runs create, start and resume before the You tab is selected.
     */
    private static MainActivity youTab() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.bottomNavigation.setSelectedItemId(R.id.menu_you);
        idle();
        return main;
    }

    /**
     * Searches the whole window, not only the current fragment, so it finds buttons in any
     * fragment the activity holds.
     */
    private static View shown(MainActivity main, int id) {
        View v = main.getWindow().getDecorView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    /**
     * Taps the field before setting its text, as a learner would, so any focus handling the form
     * has runs as well.
     */
    private static void type(Fragment form, int id, String text) {
        EditText input = form.getView().findViewById(id);
        tap(input);
        input.setText(text);
    }

    @Test
    public void signInPromptOpensTheEmailSignIn() {
        MainActivity main = youTab();
        tap(shown(main, R.id.sign_in_button));
        Fragment signIn = main.getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag");
        assertTrue(signIn instanceof SignInWithEmailFragment);
    }

    @Test
    public void inArabicTheEyeIconOnTheLeftShowsThePassword() {
        AppPreferences.setNativeLanguageCode(RuntimeEnvironment.getApplication(), 3);   // Arabic, right to left
        MainActivity main = youTab();
        tap(shown(main, R.id.register_button));
        tap(shown(main, R.id.registerButton));
        RegisterFragment form = null;
        // Keeps the last RegisterFragment in the manager's list. If none is found, form stays null
        // and type() throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof RegisterFragment) form = (RegisterFragment) f;
        type(form, R.id.passwordInput, "secret12");

        // the end icon is drawn on the left: a tap on it
        EditText password = form.getView().findViewById(R.id.passwordInput);
        int[] at = new int[2];
        password.getLocationInWindow(at);
        // In a right-to-left layout the end icon is the left compound drawable, so x is the middle
        // of that icon. For example, with the field at x 0, a left padding of 16 and an icon 24
        // wide, the tap lands at 0 + 16 + 12 = 28.
        float x = at[0] + password.getPaddingLeft() + password.getCompoundDrawables()[0].getIntrinsicWidth() / 2f;
        float y = at[1] + password.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sends a down event and then an up event 50 ms later at the same point, through the root
        // view, so the touch takes the normal dispatch path to the field's icon handling.
        password.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        password.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // HideReturnsTransformationMethod means the password is now drawn as plain text.
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    @Test
    public void registerThroughTheWelcomeScreenThenTheProfileShowsAndDeletionAsksFirst() {
        MainActivity main = youTab();
        tap(shown(main, R.id.register_button));
        tap(shown(main, R.id.moreButton));                      // the other providers open
        idle();
        // A height above zero after the idle shows that the extra providers' list has actually
        // expanded, not just been made visible.
        assertTrue(shown(main, R.id.yahooButton).getHeight() > 0);
        tap(shown(main, R.id.registerButton));
        RegisterFragment form = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof RegisterFragment) form = (RegisterFragment) f;
        assertNotNull(form);
        type(form, R.id.nameInput, "Lena");
        type(form, R.id.emailInput, "lena@example.com");
        type(form, R.id.passwordInput, "secret12");
        tap(form.getView().findViewById(R.id.submitButton));
        // Waits for both ends of the registration: the server has the new address and the app has
        // stored the nickname.
        await(() -> server.getAccountMails().contains("lena@example.com") && !AppPreferences.getUserNickName(main).isEmpty());

        // Signed in, the app starts MainActivity again; its You tab shows the name and the mail.
        MainActivity signedIn = controller.get();
        signedIn.bottomNavigation.setSelectedItemId(R.id.menu_you);
        View decor = signedIn.getWindow().getDecorView();
        await(() -> find(decor, "lena@example.com") != null);
        // Both the name and the address must be laid out with a real height, not just present in
        // the view tree.
        assertTrue(find(decor, "Lena").getHeight() > 0 && find(decor, "lena@example.com").getHeight() > 0);

        EventBus.getDefault().post(new Sequence(0, 21, 1));      // the More hub's account data row
        idle();
        tap(shown(signedIn, R.id.deleteAccountButton));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog's own window is searched, because it is not part of the activity's view tree.
        assertNotNull(find(confirm.getWindow().getDecorView(), signedIn.getString(StringIds.deleteAccountTitle)));
        tap(confirm.findViewById(R.id.positiveButton));         // keep it
        // The dialog closes and the signed-in user remains, so this button does not delete the
        // account.
        assertTrue(!confirm.isShowing() && FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals("lena@example.com", AppPreferences.getUserMail(signedIn));
    }
}
