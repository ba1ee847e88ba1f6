/*
 * Tests Google sign-in from the onboarding's sign-in choice through to the profile page, then logs
 * out back to the start. CredentialService is registered as the platform credential binder before
 * start(). It answers every credential request with one Google ID-token credential and reports
 * every clear as successful. Navigation and taps reuse OnboardingFlowTest's helpers. Sign-in and
 * log-out finish on other threads, so await alternates main-looper idles with short real sleeps
 * until the pager reaches the expected page.
 */
package onboarding;

import static onboarding.OnboardingFlowTest.host;
import static onboarding.OnboardingFlowTest.page;
import static onboarding.OnboardingFlowTest.start;
import static onboarding.OnboardingFlowTest.tap;
import static onboarding.OnboardingFlowTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.IClearCredentialStateCallback;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import app.res.ViewIds;
import app.res2.ResourceIds;
import java.util.function.BooleanSupplier;
import localserver.LocalServer;

/** Google sign-in inside onboarding: the profile page (21) shows the account and logs it out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OnboardingProfileTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // The server address property is set before any activity starts, the same setup as the
        // other onboarding tests.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void googleSignInShowsTheProfileWhoseLogOutRestartsOnboarding() {
        // Binds CredentialService under CREDENTIAL_SERVICE, so credential manager calls made in
        // this process are answered by it.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class, new CredentialService());
        SplashActivity a = start();
        tap(a, view(a, ViewIds.skipText));
        OnboardingPagerFragment h = host(a);
        tap(a, view(a, ResourceIds.signInOtherButton));
        assertTrue(page(a) instanceof OnboardingRegisterFragment);
        tap(a, view(a, ResourceIds.credential_login_button));      // sign in with Google
        // The wait ends on any page other than 18, and the next line checks which page that is.
        await(() -> h.pager.getCurrentItem() != 18);
        assertEquals(21, h.pager.getCurrentItem());
        assertTrue(page(a) instanceof ProfileFragment);
        // The stored user id must equal the uid of FirebaseAuth's signed-in user.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), AppPreferences.getCurrentUserId(a));
        // After Google sign-in the stored sign-in type must be 3.
        assertEquals(3, AppPreferences.getUserSignInType(a));
        // The stand-in's Google account has no name or mail: those rows hide; the Google level icon shows.
        assertEquals(View.GONE, view(a, ResourceIds.textViewRowZero).getVisibility());
        assertNotNull(((ImageView) view(a, ResourceIds.imageUserRightLevel)).getDrawable());

        tap(a, view(a, ResourceIds.layoutRowArrow));                // log out, and confirm
        // The confirmation's positive button is taken from the most recently shown dialog.
        tap(a, ShadowDialog.getLatestDialog().findViewById(ResourceIds.positiveButton));
        await(() -> h.pager.getCurrentItem() == 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppPreferences.getCurrentUserId(a));
        // A history holding only 0 shows that the earlier pages were dropped, not merely that page
        // 0 is on screen.
        assertEquals(java.util.Arrays.asList(0), h.history);     // onboarding starts over
    }

    /** Waits up to 10 s for done, as the sign-in and log-out end on other threads. */
    private static void await(BooleanSupplier done) {
        // At most 400 rounds of idle plus a 25 ms sleep, about 10 s. On timeout it returns without
        // failing, and the assertions that follow catch it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A final one-second clock advance runs delayed tasks that the plain idle() above never
        // reaches.
        OnboardingFlowTest.idle(null);
    }

    /** The device's credential service: clearing succeeds; the picker returns one Google account. */
    static class CredentialService extends ICredentialManager.Default {
        /**
         * Reports success to the callback at once, and the null return means no cancellation
         * signal is offered.
         */
        @Override
        public ICancellationSignal clearCredentialState(ClearCredentialStateRequest r, IClearCredentialStateCallback cb, String pkg)
                throws android.os.RemoteException {
            cb.onSuccess();
            return null;
        }

        /**
         * Every request gets the same credential, built by the Google ID library and wrapped as a
         * generic Credential from its type and data bundle.
         */
        @Override
        public ICancellationSignal executeGetCredential(GetCredentialRequest r, IGetCredentialCallback cb, String pkg)
                throws android.os.RemoteException {
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                    .setId("lena@example.com").setIdToken("google-id-token-lena").build();
            // The callback is called on the calling thread before this method returns.
            cb.onResponse(new GetCredentialResponse(new Credential(google.getType(), google.getData())));
            return null;
        }
    }
}
