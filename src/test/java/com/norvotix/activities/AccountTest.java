/*
 * Runs account tasks on a MainActivity for a returning user, with a LocalServer shared by the
 * class. Before each test it signs Firebase out, closes the app's databases and builds a fresh
 * activity; after each test it clears the Facebook test token. Most tests first sign in through
 * signIn(), then open a screen and tap through it: through openProfile() for the profile, or by
 * posting an event or calling an activity method for other screens. They then check the stored
 * preferences, the Firebase user, the shown dialogs and the activity started next. await() bridges
 * the background work of sign-in, the server and credential callbacks by idling the looper and
 * sleeping between checks.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.settings.SettingsTest.idle;
import static app.settings.SettingsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.model.Sequence;
import app.res2.ResourceIds;
import app.storage.UserDataDatabase;
import localserver.LocalServer;
import ui.profile.ProfileFragment;
import ui.profile.WelcomeFragment;

/**
 * Account jobs beyond SignInTest's, on MainActivity for a returning user: log out, account deletion,
 * Google and Facebook sign-in, change of e-mail, edit profile and the avatar camera. The device's
 * credential service is the stand-in provider the app finds through its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started once for the class, and its port is written to the property the app reads its server
     * address from, before any activity exists.
     */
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
        // Each test starts signed out, whatever the previous test left in the process-wide
        // FirebaseAuth instance.
        FirebaseAuth.getInstance().signOut();
        UserDataDatabase.closeAll(); // the app's databases are process-wide: opened anew as in a new process
        // this host has no system credential service (Robolectric's answers nothing): androidx.credentials
        // then finds the provider the app's manifest declares, as on a phone without one
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // Skips the first-start flow, so the activity opens on its tabs.
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void noFacebookAccount() {
        // Without this, a token set by the Facebook test would sign the next Facebook tap straight
        // in. That test relies on the token being null at first, so that its first tap is refused.
        LoginManager.setTestAccessToken(null);
    }

    @Test
    public void logOutFromTheProfileSwitchesToTheGuestDataAndRemovesTheAvatar() throws IOException {
        signIn("fred@example.com");
        // After sign-in the current database is a per-user one, not the guest database.
        assertFalse(AppPreferences.getCurrentUserDb(main).equals("languages_user_data.db"));
        // Creates two three-byte files in the app's files directory, so the test can check that
        // log out deletes them.
        File avatar = file("avatar.jpg"), big = file("big.png");
        tap(openProfile().getView().findViewById(R.id.logoutButton));
        // In the log-out dialog the positive button confirms.
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.positiveButton));
        // restartApp finishes the activity, then starts the splash screen, on the credential callback's thread
        await(() -> main.isFinishing() && shadowOf(main).peekNextStartedActivity() != null);

        // Every trace of the account is checked: the signed-in flag, the stored id, the database,
        // which is back to the guest one, the e-mail and both image files.
        assertFalse(main.isUserSignedIn());
        assertNull(AppPreferences.getCurrentUserId(main));
        assertEquals("languages_user_data.db", AppPreferences.getCurrentUserDb(main));
        assertEquals("", AppPreferences.getUserMail(main));
        assertFalse(avatar.exists());
        assertFalse(big.exists());
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at
        // in the wait above.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheAccountSignsOutAndTheNextSignInRemovesIt() {
        signIn("gina@example.com");
        EventBus.getDefault().post(new Sequence(0, 21, 1)); // the More hub's account data row
        idle();
        // The account data screen is found by the tag the posted Sequence gives it.
        tap(frag("settings_21").getView().findViewById(ResourceIds.deleteAccountButton));
        // In this dialog the negative button is the one that deletes, unlike the log-out dialog
        // above.
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));
        await(() -> AppPreferences.getCurrentUserId(main) == null);
        assertFalse(main.isUserSignedIn());

        // signing in to the same account again offers its deletion
        main.signInWithEmailForm(1, "gina@example.com", "secret12");
        // Waits for the offer dialog, found by its text, because the sign-in finishes on another
        // thread.
        await(() -> dialogText().contains(main.getString(R.string.no_delete_account)));
        // As before, the negative button takes the deletion.
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));
        await(() -> dialogText().contains(main.getString(R.string.accounts_deleted_message)));
        assertFalse(main.isUserSignedIn());
        // the deleted account's id and mail leave the device; the app starts again as a guest
        assertNull(AppPreferences.getCurrentUserId(main));
        assertEquals("", AppPreferences.getUserMail(main));
        // The app restarts through the splash screen, as it does after log out.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A fresh Firebase sign-in with the old password no longer succeeds, so the account itself
        // is gone and not only its local data.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("gina@example.com", "secret12").isSuccessful());
    }

    @Test
    public void googleSignInThroughTheCredentialPickerFinishesTheLogin() {
        // the device's Google account, which the provider's picker offers
        shadowOf(AccountManager.get(main)).addAccount(new Account("lena@example.com", "com.google"));
        // Opens the sign-in choices as the welcome screen, found below by its tag.
        main.openSignIn(true);
        idle();
        tap(((WelcomeFragment) frag("performance_register_fragment_tag")).getView().findViewById(ResourceIds.credentialCard));
        // Both conditions are needed: the stored id appears before the login flag is cleared.
        await(() -> AppPreferences.getCurrentUserId(main) != null && !main.isLoginInProgress);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        // The stored id is the Firebase user's uid, and the recorded sign-in type is pinned to 3
        // for this route.
        assertEquals(user.getUid(), AppPreferences.getCurrentUserId(main));
        assertEquals(3, AppPreferences.getUserSignInType(main));
    }

    @Test
    public void facebookSignInFinishesTheLoginAndARefusedOneSignsNobodyIn() {
        main.openSignIn(true);
        idle();
        View welcome = frag("performance_register_fragment_tag").getView();
        tap(welcome.findViewById(ResourceIds.moreButton)); // the other providers open
        // Gives the expanding list of other providers a second of looper time, so the button below
        // has its real height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View facebook = welcome.findViewById(ResourceIds.facebookButton);
        assertTrue(facebook.getHeight() > 0);
        tap(facebook);
        // With no access token the first tap signs nobody in and leaves no login pending.
        assertFalse(main.isUserSignedIn());
        assertFalse(main.isLoginInProgress);

        // With this token set, the next tap's Facebook login succeeds and hands over to Firebase.
        LoginManager.setTestAccessToken(new AccessToken("facebook-token-olga"));
        tap(facebook);
        await(() -> AppPreferences.getCurrentUserId(main) != null && !main.isLoginInProgress);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), AppPreferences.getCurrentUserId(main));
        // This route records sign-in type 4, which tells it apart from the credential-picker route
        // above.
        assertEquals(4, AppPreferences.getUserSignInType(main));
    }

    @Test
    public void changeOfEmailFromTheProfileSendsTheConfirmationToTheNewAddress() {
        signIn("hana@example.com");
        View change = openProfile().getView().findViewById(R.id.changeEmailButton);
        // The change-of-e-mail button is shown for an account that signed in by e-mail.
        assertEquals(View.VISIBLE, change.getVisibility());
        tap(change);
        Fragment form = frag("performance_change_email_fragment_tag");
        ((EditText) form.getView().findViewById(R.id.emailInput)).setText("hana.new@example.com");
        tap(form.getView().findViewById(R.id.submitButton));
        await(() -> dialogText().contains(main.getString(R.string.email_change_message)));
        // The server received mail for the new address, so the confirmation went there.
        assertTrue(server.getAccountMails().contains("hana.new@example.com"));

        // closing the confirmation closes the form
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.messageOkLayout));
        // Closing the message also removes the form, so the tag is no longer found.
        assertNull(frag("performance_change_email_fragment_tag"));
    }

    @Test
    public void editProfileSavesTheNicknameAndOpensTheCamera() {
        signIn("ivan@example.com");
        ProfileFragment profile = openProfile();
        // Opens edit profile over the profile, which stays added, so its nickname text can be
        // checked afterwards.
        tap(profile.getView().findViewById(R.id.editProfileButton));
        Fragment edit = frag("performance_edit_profile_fragment_tag");

        // the camera screen asks for the camera; this machine has none, so it says so and closing
        // the message returns to edit profile
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(edit.getView().findViewById(R.id.cameraButton));
        assertNotNull(frag("performance_avatar_camera_fragment_tag"));
        // The camera screen is open and shows the generic error, because the host has no camera.
        assertTrue(dialogText().contains(main.getString(R.string.genericErrorMessage)));
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.messageOkLayout));
        assertNull(frag("performance_avatar_camera_fragment_tag"));

        ((EditText) edit.getView().findViewById(R.id.nickNameInput)).setText("Ivo");
        tap(edit.getView().findViewById(R.id.submitButton));
        // Submitting both stores the nickname and updates the profile already on screen, then
        // closes the form.
        assertEquals("Ivo", AppPreferences.getUserNickName(main));
        assertEquals("Ivo", ((TextView) profile.getView().findViewById(R.id.nickNameText)).getText().toString());
        assertNull(frag("performance_edit_profile_fragment_tag"));
    }

    // ---- helpers ----

    /** Signs an e-mail account in as SignInWithEmailFragment does and waits for the login to finish. */
    private void signIn(String email) {
        // Creates the account directly in Firebase and reads the task's result at once. Its uid is
        // what the app must later store as the current user.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12").getResult().getUser().getUid();
        // Signs out again, so that the login is done by the app's own e-mail form path and not
        // left over from account creation.
        FirebaseAuth.getInstance().signOut();
        main.signInWithEmailForm(1, email, "secret12");
        // Waits for both the stored id and the switch away from the guest database, the last steps
        // of the app's login.
        await(() -> uid.equals(AppPreferences.getCurrentUserId(main))
                && !AppPreferences.getCurrentUserDb(main).equals("languages_user_data.db"));
    }

    private Fragment frag(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The profile can sit inside a tab's child fragment manager, so the wait searches the whole
     * tree until the fragment exists and has a view.
     */
    private ProfileFragment openProfile() {
        main.selectTab(R.id.menu_you);
        FragmentManager fm = main.getSupportFragmentManager();
        await(() -> find(fm) != null && find(fm).getView() != null);
        return find(fm);
    }

    /**
     * Depth first, returning the first ProfileFragment found. It descends only into added
     * fragments, whose child manager can be queried.
     */
    private static ProfileFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ProfileFragment) return (ProfileFragment) f;
            ProfileFragment child = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Each call overwrites any file of that name with the same three bytes.
     */
    private File file(String name) throws IOException {
        File f = new File(main.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    /**
     * Empty when there is no dialog or the latest one is closed, so a contains() check keeps
     * failing until the wanted dialog shows.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Collects the text of every TextView in the tree, buttons included because they are
     * TextViews, one per line and whether visible or not.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Waits up to 5 s for done; fails if it never comes. */
    private static void await(BooleanSupplier done) {
        // Up to 200 rounds of idling and a 25 ms sleep. Background threads get real time to
        // finish, and the looper runs what they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle handles a result that arrived during the final sleep before it is checked.
        idle();
        assertTrue(done.getAsBoolean());
    }
}
