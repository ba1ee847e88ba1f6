/*
 * Signs users in to Firebase Authentication through a Google credential picker, Facebook, email
 * and password, Yahoo, Microsoft or Apple, and handles sign-out, account deletion and the related
 * analytics. Most provider successes go through saveDisplayName, then handleFirebaseUser to settle
 * the user id, then handleSignInResult and finishLogin, which sets the identity, runs the cloud
 * sync and posts EventBus messages the screens react to. Failures go through reportAuthError or
 * showAuthErrorDialog, which turn Firebase error texts into dialogs, and one shared DelayedDialog
 * shows progress in between. Email sign-up, address change and password reset call a backend over
 * Volley and map its numeric reply codes to messages. logoutUser releases the local databases,
 * clears the user's preferences and files, and can restart the activity in the current language.
 */
package com.norvotix.activities;




import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ResourceDownloader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.database.FirebaseDatabase;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.media.AppearanceHelper;
import app.media.CloudSession;
import app.media.ReferrerTracker;
import app.media.RemoteConfigReader;
import app.media.ScreenTracker;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import dialogs.DelayedDialog;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;

import endgame.InAppNotifications;

import org.json.JSONObject;

import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.billing.StudyTracker;
import app.billing.SubscriptionManager;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import events.DashEvent;
import app.storage.Database2;
import app.storage.ProgressDatabase;
import app.storage.StatsDatabase;
import app.storage.UserDataDatabase;
import events.GameEvent;
import entities.SpellCheckResult;
import models.UserSettings;
import lessons.LessonInfo;
import events.MessageEvent;
import resources.R;
import security.NonceGenerator;
import app.progress.CloudSync;
import app.progress.SyncManager;

/**
 * Abstract base for screens that need sign-in, sign-out and analytics helpers. The public fields
 * below are the state that the asynchronous callbacks of one activity instance share: the auth and
 * analytics handles, the current route code, the progress dialog and the in-progress flag.
 */
public abstract class AuthOnboardingActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Set in onCreate through setLoginType and initFirebaseAuth, and replaced only by
     * signInWithApple with the same default instance. Methods that use it without calling
     * initFirebaseAuth first, such as sendPasswordResetEmail and the Microsoft pending-result
     * check, rely on onCreate having run.
     */
    public FirebaseAuth auth;
    /**
     * Created lazily by ensureFirebaseAnalytics or sendAnalyticsUserProperties, so it stays null
     * until the first log or property call. Every log method calls ensureFirebaseAnalytics before
     * touching it.
     */
    public FirebaseAnalytics analytics;
    /**
     * Receives Facebook login results. onActivityResult forwards each activity result to it, which
     * is how the callback registered in registerFacebookCallback gets called at all.
     */
    public CallbackManager facebookCallbackManager;
    /**
     * Stays null when CredentialManager.create throws. launchCredentialPicker then returns without
     * showing anything, and signOutFirebase skips both the credential clearing and the
     * finishLogout that follows it.
     */
    public CredentialManager credentialManager;

    /**
     * Route code set by each sign-in method from its caller. The value 1 picks the email progress
     * whose close button is hidden. The value 4 makes finishLogin start the cloud session and
     * restart in the current language. The value 2 lets the change-email success dialog post
     * MessageEvent(2, 0) on close. It starts at 2.
     */
    public int loginType = 2;
    /**
     * Static, so it outlives this activity instance. handleLogoutRequest sets it, and the next
     * handleSignInResult clears it on either branch. The welcome-back dialog appears only if the
     * signed-in uid matches the one stored at logout.
     */
    public static boolean showWelcome = false;
    /**
     * Created on demand by getCallbackHolder. Its callback is run instead of posting
     * MessageEvent(2, ...) when a sign-in on the password-reset route ends in handleSignInResult
     * or finishLogin.
     */
    public CallbackHolder callbackHolder;
    /**
     * One dialog reused by every route. startLoginProgress and startEmailProgress create it on
     * first use, and hideProgress only dismisses it once it exists.
     */
    public DelayedDialog loadingHelper;
    /**
     * Set when a route starts. It is cleared by reportAuthError, showInfoDialog,
     * handleFirebaseUser and several failure listeners. signInWithFacebook never sets it, and a
     * route that returns early because the device is offline leaves it true.
     */
    public boolean isLoginInProgress = false;

    /**
     * Mutable box for one DoneCallback, so setLogoutCallback can swap the callback after the
     * holder exists while the sign-in code reads it through the field each time.
     */
    public static class CallbackHolder {
        public DoneCallback callback;
    }

    /**
     * Run with no arguments when a sign-in on the password-reset route ends in handleSignInResult
     * or finishLogin. That covers success, the offline case and a null result.
     */
    public interface DoneCallback {
        void onDone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the full setup with the default loginType 2, so auth, the credential manager and
        // the Facebook callback exist before any sign-in method is called.
        setLoginType(loginType);
    }

    /**
     * Each call makes a new CredentialManager and registers a new Facebook callback.
     * initFirebaseAuth only does work while auth is still null, so later calls do not reset the
     * Firebase handle.
     */
    public void setLoginType(int loginType) {
        this.loginType = loginType;
        initCredentialManager();
        initFirebaseAuth();
        registerFacebookCallback();
    }

    public final void initCredentialManager() {
        try {
            // A failure to create is swallowed, leaving credentialManager as it was: null on the
            // first call, or the earlier instance on later calls.
            credentialManager = CredentialManager.create(this);
        } catch (Exception ignored) {}
    }

    /**
     * Only the first call does any work. The creation time is stored under the getUid() id only when
     * getMetadata() is present, isAnonymous() is false and getCreationTimestamp() is positive.
     */
    public void initFirebaseAuth() {
        if (auth == null) {
            auth = FirebaseAuth.getInstance();
            if (auth.getCurrentUser() != null) {
                // An anonymous user, or one without metadata, stores no creation time. A zero or
                // negative timestamp is skipped as well.
                if (auth.getCurrentUser().getMetadata() != null && !auth.getCurrentUser().isAnonymous()) {
                    long creationTime = auth.getCurrentUser().getMetadata().getCreationTimestamp();
                    if (creationTime > 0)
                        AppPreferences.setUserCreationTime(this, auth.getCurrentUser().getUid(), creationTime);
                }
            }
        }
    }

    /**
     * Creates a fresh CallbackManager and registers a new callback on the shared LoginManager
     * singleton. Any exception is dropped, which leaves the previous manager in place, or null if
     * the factory call itself failed.
     */
    public final void registerFacebookCallback() {
        try {
            facebookCallbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback() {
                @Override
                public void onSuccess(Object value) {
                    // The raw FacebookCallback delivers an Object, so it is cast to LoginResult
                    // here before the token is read.
                    LoginResult result = (LoginResult) value;

                    // Only a result that carries an access token goes on to Firebase through
                    // signInWithFacebookToken, and from there to signInWithCredential as provider
                    // "facebook.com".
                    if (result != null) {
                        if (result.getAccessToken() != null) {
                            signInWithFacebookToken(result.getAccessToken());
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // A cancelled Facebook dialog only hides the progress. No message is shown and
                    // isLoginInProgress is left as it was.
                    hideProgress();
                }

                @Override
                public void onError(com.facebook.FacebookException error) {
                    // reportAuthError clears the in-progress flag and passes the message to
                    // showAuthErrorDialog. A Facebook message matching none of the known Firebase
                    // texts ends with only the progress hidden.
                    reportAuthError(error.getMessage());
                }
            });
        } catch (Exception ignored) {}
    }

    public void initBilling() {
        // Reached from finishLogin's sync callback when loginType is 4. The session starts only
        // when isAvailable reports true, using the stored session id and the referrer reward read
        // from remote config.
        CloudSession cloudSession = new CloudSession();

        if (cloudSession.isAvailable(this)) {
            cloudSession.start(this, cloudSession.getSessionId(this), new RemoteConfigReader().getReferrerReward(this));
            // The callback is attached right after start. On success, listeners learn of it
            // through GameEvent(17).
            cloudSession.setCallback(new CloudSession.Callback() {
                @Override
                public void onSuccess() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(17));
                }
            });
        }
    }

    /**
     * This is where every sign-in route ends. A non-null userId argument wins over
     * result.getUser().getUid() as the identity. The creation time is stored under that argument. When
     * getDisplayMetric is 0, the value for which showOfflineMessage reports no internet, no login
     * is finished. The progress is hidden, and then either MessageEvent(2, 0) is posted or, on the
     * password reset route, the holder callback runs.
     */
    public final void handleSignInResult(AuthResult result, String userId, boolean isPasswordReset) {
        // A null result skips the identity, the downloads and finishLogin, and only notifies the
        // caller at the end, without hiding the progress.
        if (result != null) {
            if (result.getUser() != null) {
                // userId comes from handleFirebaseUser. It can be null when neither the claims nor
                // the token text gave a usable id, and then the Firebase uid is used.
                if (userId != null)
                    setUserIdentity(userId);
                else
                    setUserIdentity(result.getUser().getUid());

                if (result.getUser().getMetadata() != null && !result.getUser().isAnonymous()) {
                    long creationTime = result.getUser().getMetadata().getCreationTimestamp();
                    if (creationTime > 0)
                        AppPreferences.setUserCreationTime(this, userId, creationTime);
                }
            }

            // isNewUser from the provider becomes activeUser. That value is passed to finishLogin
            // and on to the cloud sync, and is false when no additional info is present.
            boolean activeUser = result.getAdditionalUserInfo() != null && result.getAdditionalUserInfo().isNewUser();
            new InAppNotifications().checkNotification52(this);

            // The profile is loaded and the big image download starts before the network check.
            // The downloader instance is picked with the subscription status for the stored
            // language value.
            AppUtils.loadUserProfile(this);
            ResourceDownloader.getInstance(this, SubscriptionManager.getInstance(this).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(this)))
                    .downloadBigImage(this);

            if (AppUtils.getNetworkType(this) != 0) {
                // Example: handleLogoutRequest stored sanitizeUid of uid "abc" and set
                // showWelcome. Signing back in as "abc" shows the two-choice dialog. Any other
                // uid, or showWelcome false, takes the else branch and finishes the login
                // directly.
                if (showWelcome && AppPreferences.getRemoveAccountUid(this).equals(AppUtils.sanitizeUid(result.getUser().getUid()))) {
                    // Cleared before the dialog appears, so a second sign-in in the same process
                    // does not ask again whichever button is pressed.
                    showWelcome = false;

                    MessageDialog2 dlg = new MessageDialog2(this);
                    dlg.showSimple(getString(R.string.welcome_back_2), getString(R.string.welcome_back_message), getString(R.string.yes), getString(R.string.no_delete_account), true);
                    dlg.setChoiceListener(new MessageDialog2.ChoiceListener() {
                        @Override
                        public boolean onPrimary() {
                            // Yes keeps the account and continues exactly as the else branch does.
                            finishLogin(activeUser, isPasswordReset);
                            return false;
                        }

                        @Override
                        public boolean onSecondary() {
                            // The delete choice removes the cloud node and the Firebase user, then
                            // logs out locally with a restart (see deleteUserAccount).
                            deleteUserAccount(result);
                            return false;
                        }
                    });
                } else {
                    // Reset here too, so the flag only ever applies to the first sign-in after a
                    // logout.
                    showWelcome = false;
                    finishLogin(activeUser, isPasswordReset);
                }
            } else {
                // Offline: the progress is hidden, but the cloud sync, the billing refresh and
                // finishLogin are all skipped for this sign-in.
                hideProgress();

                if (!isPasswordReset) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(2, 0));
                } else if (callbackHolder != null && callbackHolder.callback != null) {
                    callbackHolder.callback.onDone();
                }
            }
        } else {
            // The null-result path notifies the caller the same way as the offline path but leaves
            // the progress dialog showing.
            if (!isPasswordReset) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(2, 0));
            } else if (callbackHolder != null && callbackHolder.callback != null) {
                callbackHolder.callback.onDone();
            }
        }
    }

    /**
     * Passes empty email and password, so dialogs that reuse them get empty strings on provider
     * routes. The provider lookup then sends an empty email, and the retry sign-up starts with
     * empty fields.
     */
    public final void reportAuthError(String error) {
        isLoginInProgress = false;
        showAuthErrorDialog(error, "", "");
    }

    /**
     * The steps are strictly ordered. First the node at "v1"/"users"/<user id> is removed through
     * FirebaseDatabase.getInstance(). Its completion triggers delete() on the user, which also signs
     * it out of Auth, and that completion shows the confirmation and finishes the log-out on this
     * device (the app starts again). Both listeners react to completion, not success, so a failed step still
     * moves on. resetAnalyticsUser runs at once, before either task finishes, and it runs even
     * when getUser() is null and nothing is deleted.
     */
    public final void deleteUserAccount(AuthResult result) {
        if (result.getUser() != null) {
            // The node key comes from AppUtils.getUserId for this user, the same helper
            // sendAnalyticsUserProperties uses for the analytics id, rather than from getUid
            // directly.
            FirebaseDatabase.getInstance()
                    .getReference("v1")
                    .child("users")
                    .child(AppUtils.getUserId(this, result.getUser()))
                    .removeValue()
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            result.getUser().delete().addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task2) {
                                    // By this point both remote steps have completed, whether or
                                    // not each one succeeded.
                                    hideProgress();

                                    // MessageEvent(8) is posted before the confirmation dialog and
                                    // the local logout.
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(8));

                                    MessageDialog dlg = new MessageDialog();
                                    dlg.showTitledMessage(AuthOnboardingActivity.this,
                                            getString(R.string.accounts_deleted_title_has_been),
                                            getString(R.string.accounts_deleted_message));
                                    // false makes logoutUser end with applyLanguageAndRestart, so
                                    // the activity restarts after the confirmation dialog is
                                    // requested.
                                    finishLogout(false);
                                }
                            });
                        }
                    });
        }

        resetAnalyticsUser();
    }

    /**
     * signOutFirebase passes true when handleLogoutRequest starts it, so logoutUser skips the
     * restart. With false, the restart request is made inside logoutUser before the two calls
     * below.
     */
    public final void finishLogout(boolean needShowOffice) {
        logoutUser(needShowOffice);

        // These run after logoutUser has switched the user database name and cleared the session,
        // so they start from the guest state.
        SubscriptionManager.getInstance(this).markAllUploaded(0);
        BillingManager.getInstance(getApplicationContext()).refreshAfterStart(2);
    }

    /**
     * Passes its argument to signInWithCustomToken. On success the result is saved as sign-in type
     * 3 and handed to handleFirebaseUser on the password-reset route, so the holder callback runs
     * instead of MessageEvent(2, ...).
     */
    public void sendPasswordResetEmail(String email) {
        auth.signInWithCustomToken(email).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                task.isSuccessful();

                if (task.isSuccessful()) {
                    saveDisplayName(task.getResult(), 3);
                    handleFirebaseUser(task.getResult(), true);
                } else {
                    isLoginInProgress = false;
                    // A failed task carries an exception, and its message goes through
                    // reportAuthError to showAuthErrorDialog. The flag is cleared again there.
                    reportAuthError(task.getException().getMessage());
                }
            }
        });
    }

    public void launchCredentialPicker(int loginType, boolean filterByAuthorizedAccounts) {
        this.loginType = loginType;
        // Set before the offline and manager checks, so an early return leaves the flag true.
        this.isLoginInProgress = true;

        // showOfflineMessage shows the no-internet dialog itself, so returning is enough. A null
        // credential manager returns silently and shows no progress.
        if (showOfflineMessage() || credentialManager == null) {
            return;
        }

        // loginType 1 uses the email progress with its close button hidden. Every other type gets
        // the dismissible one.
        if (loginType == 1)
            startEmailProgress();
        else
            startLoginProgress();

        // Asks for a Google ID token issued for this app's web client id, with a fresh nonce of
        // length 32 from NonceGenerator. It offers every account on the device, and auto-select is
        // enabled.
        com.google.android.libraries.identity.googleid.GetGoogleIdOption googleIdOption = new com.google.android.libraries.identity.googleid.GetGoogleIdOption.Builder()
                .setServerClientId(getString(R.string.default_web_client_id))
                .setNonce(NonceGenerator.generate(32))
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(true)
                .build();

        // With setPreferImmediatelyAvailableCredentials(false), the request is not cut short when
        // no credential is available at once.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .setPreferImmediatelyAvailableCredentials(false)
                .build();

        // The signal is never cancelled here. Callbacks arrive on a new single-thread executor, so
        // each result is posted back to the UI thread before it touches dialogs or auth.
        CancellationSignal cancellationSignal = new CancellationSignal();
        Executor executor = Executors.newSingleThreadExecutor();

        credentialManager.getCredentialAsync(this, request, cancellationSignal, executor, new androidx.credentials.CredentialManagerCallback<GetCredentialResponse, androidx.credentials.exceptions.GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse value) {
                GetCredentialResponse result = value;
                // The response goes to firebaseAuthWithGoogleCredential on the main thread.
                runOnUiThread(() -> handleResult(result));
            }

            @Override
            public void onError(androidx.credentials.exceptions.GetCredentialException value) {
                String errorMessage = value.getMessage();
                runOnUiThread(() -> handleErrorMessage(errorMessage));
            }

            private void handleErrorMessage(String message) {
                // A null or empty message shows the generic auth failure text through
                // reportAuthError(null).
                if (message == null || message.isEmpty()) {
                    reportAuthError(null);
                } else if (message.equalsIgnoreCase("activity is cancelled by the user") ||
                        message.equalsIgnoreCase("user cancelled the selector")) {
                    hideProgress();
                } else {
                    // Any other picker error is shown through the Firebase text mapping. A message
                    // it does not know only hides the progress.
                    reportAuthError(message);
                }
            }

            // Only a CustomCredential whose type string is exactly the Google ID token type is
            // accepted. Anything else ends in the generic error.
            private void handleResult(GetCredentialResponse result) {
                firebaseAuthWithGoogleCredential(result.getCredential());
            }
        });

    }

    public void signInWithFacebook(int loginType) {
        // Requests the email and public_profile read permissions. The answer comes back through
        // onActivityResult to the callback set in registerFacebookCallback, and isLoginInProgress
        // is never set on this route.
        this.loginType = loginType;

        if (showOfflineMessage()) {
            return;
        }

        if (loginType == 1)
            startEmailProgress();
        else
            startLoginProgress();

        // The login UI needs this activity. Its result only reaches Firebase if the callback
        // manager is still the one registered last.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    public void signInWithEmailForm(final int type, final String email, final String password) {
        this.loginType = type;
        this.isLoginInProgress = true;
        String userEmail = email;
        String userPass = password;

        // Makes sure auth exists before the offline check and the sign-in call below.
        initFirebaseAuth();

        if (showOfflineMessage()) {
            return;
        }

        if (type == 1) {
            startEmailProgress();
        } else {
            startLoginProgress();
        }

        // Checks run in this order: both fields empty, email empty, email format, password empty.
        // Example: email "" with password "x" shows the email-missing dialog. A well-formed
        // address with an empty password shows the password dialog.
        if (email == null || email.isEmpty()) {
            if (password == null || password.isEmpty()) {
                showInfoDialog(getString(R.string.email_password_empty_title),
                        getString(R.string.email_password_empty_message));
            } else {
                showInfoDialog(getString(R.string.email_fail_title),
                        getString(R.string.email_fail_message));
            }
        } else {
            if (AppUtils.isValidEmail(userEmail)) {
                if (password == null || password.isEmpty()) {
                    showInfoDialog(getString(R.string.password_fail_title),
                            getString(R.string.password_fail_message));
                } else {
                    // The listener is scoped to this activity, so the Tasks API drops it if the
                    // activity stops before the sign-in completes.
                    auth.signInWithEmailAndPassword(userEmail, userPass).addOnCompleteListener(AuthOnboardingActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Type 5 keeps the display name and records the account email,
                                // then the common handleFirebaseUser path settles the id.
                                saveDisplayName(task.getResult(), 5);
                                handleFirebaseUser(task.getResult(), false);
                            } else {
                                // The typed email and password are passed on, so the follow-up
                                // dialogs can look up the provider for that address or retry with
                                // the same values.
                                showAuthErrorDialog(task.getException().getMessage(), email, password);
                            }
                        }
                    });
                }
            } else {
                showInfoDialog(getString(R.string.email_invalid_title),
                        getString(R.string.email_invalid_message));
            }
        }
    }

    public final void resetAnalyticsUser() {
        // resetAnalyticsData clears the analytics data stored for this app instance.
        // deleteUserAccount calls this at once, before its remote steps finish.
        ensureFirebaseAnalytics();
        analytics.resetAnalyticsData();
    }

    public final void finishLogin(boolean activeUser, boolean isPasswordReset) {
        int languageId = AppUtils.getLanguageId(this);
        // logLogin records the provider name from AppUtils.getLoginProviderName before the sync
        // starts.
        logLogin();
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(22));

        // Everything that depends on the synced data runs in this callback, which fires after
        // checkCloudAndSync below has done its work.
        SyncManager syncManager = new SyncManager();
        syncManager.setResultCallback(new CloudSync.SyncCallback() {
            @Override
            public boolean onResult(boolean needChange) {
                int currentLangId = AppUtils.getLanguageId(AuthOnboardingActivity.this);

                // loginType 4 starts the cloud session here and also restarts the activity at the
                // end of this callback.
                if (loginType == 4) {
                    initBilling();
                }

                // Writes 0 as the stored timestamp for key "12".
                new InAppNotifications().saveTimestamp(AuthOnboardingActivity.this, "12", 0L);

                // The reload and the billing refresh come after the sync result, so they read the
                // state the sync left behind.
                Database2.reload(AuthOnboardingActivity.this);
                SubscriptionManager.getInstance(AuthOnboardingActivity.this).markAllUploaded(0);
                BillingManager.getInstance(getApplicationContext()).refreshAfterStart(2);

                hideProgress();

                // The password-reset route runs the holder callback. Otherwise the needChange
                // result from the sync becomes the second argument: 1 when it reports a change,
                // else 0.
                if (isPasswordReset) {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onDone();
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(2, needChange ? 1 : 0));
                }

                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(8));

                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(9));

                new ReferrerTracker().fetchInstallReferrer(AuthOnboardingActivity.this);
                if (loginType == 4) {
                    // The restart comes last, so every event above is already posted. The callback
                    // returns false in both cases.
                    AppearanceHelper.applyLanguageAndRestart(AuthOnboardingActivity.this, AppUtils.getLanguageId(AuthOnboardingActivity.this));
                }
                return false;
            }
        });

        // activeUser and loginType decide what the sync does. The callback above fires later,
        // while checkNotification52 runs right after the sync call.
        syncManager.checkCloudAndSync(this, activeUser, loginType);
        new InAppNotifications().checkNotification52(this);

    }

    /**
     * Offline, only the no-internet dialog is shown and nothing is signed out. Online, auth.signOut()
     * runs first. The local cleanup in finishLogout runs on the main thread once the credential
     * clearing request completes, whether it succeeds or reports an error. If credentialManager is
     * null, finishLogout is not reached from here.
     */
    public void signOutFirebase(final boolean needShowOffos) {
        if (AppUtils.getNetworkType(this) != 0) {
            initFirebaseAuth();
            // Offline handling is above. An absent or anonymous user is neither signed out nor
            // cleared, and finishLogout is not reached.
            if (auth != null && auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous()) {
                // The Firebase sign-out happens at once. The local cleanup waits for the
                // credential clearing below.
                auth.signOut();

                // Clear the stored credential state in the background
                if (credentialManager != null) {
                    // Use an empty request.
                    androidx.credentials.ClearCredentialStateRequest clearRequest = new androidx.credentials.ClearCredentialStateRequest();

                    // The callbacks run on a new background executor, so both branches post
                    // finishLogout to the UI thread. Success and error lead to the same cleanup.
                    credentialManager.clearCredentialStateAsync(clearRequest, new CancellationSignal(), Executors.newSingleThreadExecutor(),
                            new androidx.credentials.CredentialManagerCallback<Void, androidx.credentials.exceptions.ClearCredentialException>() {
                                @Override
                                public void onResult(Void result) {
                                    runOnUiThread(() -> finishLogout(needShowOffos));
                                }

                                @Override
                                public void onError(androidx.credentials.exceptions.ClearCredentialException error) {
                                    runOnUiThread(() -> finishLogout(needShowOffos));
                                }
                            });
                }
            }
        } else {
            // Offline: only the no-internet dialog is shown. The user stays signed in and no local
            // data is touched.
            MessageDialog dlg = new MessageDialog();
            dlg.showTitledMessage(this, getString(R.string.no_internet_title_text), getString(R.string.no_internet_message_text));
        }
    }

    public void logAppMarker() {
        // new Handler() binds to the looper of the calling thread, so this must be called on a
        // thread with a looper, normally the main thread. The event is logged about one second
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureFirebaseAnalytics();
                analytics.logEvent("app_dashboard", null);
            }
        }, 1000L);
    }

    public void logLogin() {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // "method" is the provider name from AppUtils.getLoginProviderName, the same value
        // logSignUp and the SIGN_UP_METHOD property use.
        params.putString("method", AppUtils.getLoginProviderName(this));

        analytics.logEvent("login", params);
    }

    public void logSelectContent(int courseId, String tabName, String gameName, String optionsText) {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();

        // courseId 1 logs Alphabet and 2 logs Words. Any other value, such as 0 or 3, logs
        // Phrases.
        if (courseId == 1)
            params.putString("COURSE", "Alphabet");
        else if (courseId == 2)
            params.putString("COURSE", "Words");
        else
            params.putString("COURSE", "Phrases");

        // The three text fields go in as given, including null.
        params.putString("TOPIC", tabName);
        params.putString("SUBTOPIC", gameName);
        params.putString("GAME", optionsText);

        analytics.logEvent("select_content", params);
    }

    public void logSignUp() {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // Same provider name as logLogin, logged under the standard sign_up event name.
        params.putString("method", AppUtils.getLoginProviderName(this));

        analytics.logEvent("sign_up", params);
    }

    public void logFamilyInvite() {
        ensureFirebaseAnalytics();
        analytics.logEvent("family_invite", null);
    }

    public void logRateApp(String method) {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // The caller's method string is logged as is.
        params.putString("method", method);

        analytics.logEvent("RATE_APP", params);
    }

    public void logSearch(String query) {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // The query goes under the standard search_term parameter.
        params.putString("search_term", query);

        analytics.logEvent("search", params);
    }

    public void logEarnCurrency(int quantity) {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // The currency name is fixed. The quantity goes as text, so 5 logs value "5".
        params.putString("virtual_currency_name", "Flower");
        params.putString("value", String.valueOf(quantity));

        analytics.logEvent("earn_virtual_currency", params);
    }

    public void logPaywallPurchase() {
        ensureFirebaseAnalytics();
        analytics.logEvent("onboarding_paywall_purchase", null);
    }

    public void logFlowerSubscribe(int courseId) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        // The course id is logged as an int, unlike the string values in most other events.
        bundle.putInt("course", courseId);

        analytics.logEvent("flower_subscribe", bundle);
    }

    public void logOnboardingPaywall() {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();

        // typeid comes from the remote-config offer screen value.
        int offerScreen = new RemoteConfigReader().getOfferScreen(this);
        int hardPayValue = AppPreferences.getHardPayValue(this);

        bundle.putInt("typeid", offerScreen);
        // hardpaywall is "true" only when the stored value is exactly 1. For example 0 or 2 both
        // log "false".
        bundle.putString("hardpaywall", hardPayValue == 1 ? "true" : "false");

        analytics.logEvent("onboarding_paywall", bundle);
    }

    public void logPaywall8() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_paywall_8", null);
    }

    public void logPaywallReminder() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_paywall_8_reminder", null);
        // The reminder also records a screen view through ScreenTracker under a screen_ name.
        new ScreenTracker().trackScreen(this, "screen_onb_type3_paywall_8_reminder");
    }

    public void logPaidSubscribe(String productName) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("product", productName);

        analytics.logEvent("paid_subscribe", bundle);
        // GameEvent(26) is posted after the purchase event is logged, so listeners can react to
        // the new subscription.
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(26));
    }

    public void logPaidUnsubscribe(String productName) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("product", productName);

        analytics.logEvent("paid_unsubscribe", bundle);
    }

    public void logFlowerUnsubscribe(int quantity) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        // The int goes under the key "course", the same key logFlowerSubscribe uses.
        bundle.putInt("course", quantity);

        analytics.logEvent("flower_unsubscribe", bundle);
    }

    public void logOfferShakeStart() {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        // Start and end of the offer shake both log a fixed value "1".
        bundle.putString("value", "1");

        analytics.logEvent("offer_shake_start", bundle);
    }

    public void logOfferShakeEnd() {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("value", "1");

        analytics.logEvent("offer_shake_end", bundle);
    }

    public void logDailyChallengeEnter(int languageId) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        // The language title comes from queryLanguageTitle with 16 as its third argument, as in
        // the other language properties below.
        bundle.putString("language", AppUtils.queryLanguageTitle(this, languageId, 16));

        analytics.logEvent("daily_challenge_enter", bundle);
    }

    public void logDailyChallengeCompleted(int languageId, int tries) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("language", AppUtils.queryLanguageTitle(this, languageId, 16));
        // The try count is an int, so 3 tries logs nr_tries 3.
        bundle.putInt("nr_tries", tries);

        analytics.logEvent("daily_challenge_completed", bundle);
    }

    public void logReferee() {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("value", "1");

        analytics.logEvent("REFEREE", bundle);
    }

    public void logInstallReferrer(Map<?, ?> map) {
        ensureFirebaseAnalytics();
        Bundle bundle = new Bundle();

        // Entries with a null key or value are skipped. Keys are cast to String.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                // Long values stay numeric and everything else becomes text. Example: {"a": 5L,
                // "b": true} gives putLong("a", 5) and putString("b", "true").
                if (entry.getValue() instanceof Long) {
                    Long.parseLong(entry.getValue().toString());
                    bundle.putLong((String) entry.getKey(), Long.parseLong(entry.getValue().toString()));
                    continue;
                }
                entry.getValue().toString();
                bundle.putString((String) entry.getKey(), entry.getValue().toString());
            }
        }

        analytics.logEvent("install_referrer_info", bundle);
    }

    /**
     * The user id is sent only for a signed-in user. When isMoldovaEnabled is true,
     * analytics.setAnalyticsCollectionEnabled(false) runs and no consent settings are applied. Otherwise c(true) runs, and the
     * consent handling below follows.
     */
    public void sendAnalyticsUserProperties() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // Completed courses and the language settings supply the counts and modes for the
        // properties below.
        CompletedCourses cc = new CompletedCourses(this);
        UserSettings us = AppPreferences.getLanguageSettings(this);

        if (analytics != null) {
            // isUserSignedIn already excludes anonymous users, so getSignedInUser, which can log
            // out and restart when no user exists, is only reached for a present user here.
            if (isUserSignedIn() && getSignedInUser() != null) {
                analytics.setUserId(AppUtils.getUserId(this, getSignedInUser()));
            }

            // Only 0 maps to "No" and any other value to "Yes". Article and Learn_Just_Speak, by
            // contrast, are "On" only for exactly 1.
            analytics.setUserProperty("AD_PERSONALIZATION", us.getAdPersonalization() == 0 ? "No" : "Yes");
            analytics.setUserProperty("SIGN_UP_METHOD", AppUtils.getLoginProviderName(this));
            analytics.setUserProperty("Appearance", AppUtils.isDarkModeActive(this) ? "Dark" : "Light");
            analytics.setUserProperty("Article", us.getArticleMode() == 1 ? "On" : "Off");

            analytics.setUserProperty("Course", AppUtils.queryLanguageTitle(this, AppUtils.getOrCreateStoredValue(this), 16));
            analytics.setUserProperty("Flowers", String.valueOf(AppPreferences.getFlowers(this)));
            analytics.setUserProperty("Learn_Just_Speak", us.getJustSpeakMode() == 1 ? "On" : "Off");
            analytics.setUserProperty("Native_Language", AppUtils.queryLanguageTitle(this, AppPreferences.getNativeLanguageCodeForDb(this), 16));
            analytics.setUserProperty("Number_Courses", String.valueOf(cc.getCount()));
            // Streak is the first element of the array StudyTracker.getStreak returns for the
            // stored language value.
            analytics.setUserProperty("Streak", String.valueOf(new StudyTracker().getStreak(this, AppUtils.getOrCreateStoredValue(this))[0]));
            // getSubscriptionType reports the category of the last entry in the access list.
            analytics.setUserProperty("Subscription", getSubscriptionType());
            analytics.setUserProperty("user_type", SubscriptionManager.getInstance(this).getUserType());

            if (AppUtils.isMoldovaEnabled(this)) {
                analytics.setAnalyticsCollectionEnabled(false);
            } else {
                analytics.setAnalyticsCollectionEnabled(true);

                // Before the consent screen has been shown, all four consent types are granted.
                // After it, AppUtils.setConsentMode decides.
                if (!AppPreferences.isConsentScreenShow(this)) {
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                    consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);

                    FirebaseAnalytics.getInstance(this).setConsent(consentSettings);
                } else {
                    AppUtils.setConsentMode(this);
                }
            }
        }

        // app_open is logged in both branches, after the properties are set.
        logAppOpen();
    }

    public final String getSubscriptionType() {
        String paiedPlan = "";

        // The loop overwrites the result on each pass, so the last offer wins. Example: first
        // elements 2 then 1 give "Paid", and 1 then 2 give "Free". An empty list gives "", and a
        // first element such as 4 gives "No".
        ArrayList<int[]> availableOffers = SubscriptionManager.getInstance(this).getAccessList(AppUtils.getOrCreateStoredValue(this));
        for (int[] offer : availableOffers) {
            switch (offer[0]) {
                case 0:
                case 1:
                case 3:
                case 5:
                    paiedPlan = "Paid";
                    break;
                case 2:
                    paiedPlan = "Free";
                    break;
                default:
                    paiedPlan = "No";
                    break;
            }
        }

        return paiedPlan;
    }

    public void logAppOpen() {
        ensureFirebaseAnalytics();

        analytics.logEvent("app_open", null);
    }

    /**
     * Treats a non-null auth.getCurrentUser() whose isAnonymous() is true as not signed in.
     */
    public boolean isUserSignedIn() {
        if (auth == null) {
            // Initialises auth lazily, so this is usable before onCreate has set it.
            initFirebaseAuth();
        }
        return auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous();
    }

    /**
     * This getter has a side effect. When auth.getCurrentUser() is null and the stored user database name is
     * anything other than "languages_user_data.db", it runs logoutUser(false). That wipes local
     * user state and ends with applyLanguageAndRestart, so a plain lookup can restart the
     * activity.
     */
    public FirebaseUser getSignedInUser() {
        initFirebaseAuth();
        if (auth != null) {
            if (auth.getCurrentUser() != null) {
                // An anonymous user is reported as null but does not trigger the guest-database
                // fallback below.
                if (auth.getCurrentUser().isAnonymous()) {
                    return null;
                }
                return auth.getCurrentUser();
            }
            // No signed-in user while a personal database is active: fall back to the guest data
            if (!AppPreferences.getCurrentUserDb(this).equalsIgnoreCase("languages_user_data.db")) {
                logoutUser(false);
            }
        }
        return null;
    }

    public final void ensureFirebaseAnalytics() {
        // Every log method calls this first, so analytics is null only until the first log or
        // property call.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }

    public final String parseUserIdFromToken(String token) {
        // Reads the "user_id" claim from the payload of a JWT. The second dot-separated part is
        // decoded as URL-safe Base64 and parsed as JSON. It returns null for null input, a missing
        // claim or any decode failure.
        String result = null;
        if (token != null) {
            // split takes a regex, so the dot is written as a character class. Example: "h.p.s"
            // gives three parts and "p" is decoded. A token with no dot gives one part and is
            // recorded as an error.
            String[] split = token.split("[.]");
            if (split.length >= 2) {
                String encoded = split[1];
                try {
                    String json = new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8);
                    JSONObject obj = new JSONObject(json);
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // leaves the result null.
                    if (!obj.isNull("user_id")) {
                        result = obj.getString("user_id");
                    }
                } catch (Exception e) {
                    // Decode and JSON errors are recorded in Crashlytics and the method returns
                    // null.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.getMessage();
                    e.printStackTrace();
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("idToken split size < 2, length= " + split.length));
            }
        }
        return result;
    }

    /**
     * The email is stored only when getEmail() is non-null, so an earlier stored address is kept
     * otherwise.
     */
    public final void saveUserEmail(AuthResult signInResult) {
        if (signInResult != null) {
            if (signInResult.getUser() != null) {
                if (signInResult.getUser().getEmail() != null) {
                    AppPreferences.setUserMail(this, signInResult.getUser().getEmail());
                }
            }
        }
    }

    public void logOnboardingComplete() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onboarding_complete", null);
    }

    public void logScreenView(String name) {
        // Uses FirebaseAnalytics.getInstance directly instead of the field, so it works before
        // ensureFirebaseAnalytics has run.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);

        FirebaseAnalytics.getInstance(this)
                .logEvent("screen_view", bundle);
    }

    public CallbackHolder getCallbackHolder() {
        // Lazily created once, and the same instance is returned on later calls.
        if (callbackHolder != null)
            return callbackHolder;

        return callbackHolder = new CallbackHolder();
    }

    public void setLogoutCallback(DoneCallback callback) {
        // The callback is read on the password-reset route by handleSignInResult and finishLogin.
        getCallbackHolder().callback = callback;
    }

    public final void clearSessionData() {
        CompletedCourses cc = new CompletedCourses(this);
        int currentCourse = cc.getCurrentCourse();
        // The current course is recorded as a Crashlytics key before AppUtils.clearUserData runs.
        FirebaseCrashlytics.getInstance().setCustomKey("fewfwfew", "logout course: " + currentCourse);

        AppUtils.clearUserData(this);
        // After the clear, maybeShowPaywall checks the state left behind and may offer the
        // downloads again or start them.
        maybeShowPaywall();

        // Posts GameEvent(9) before GameEvent(8), the reverse of the order finishLogin uses.
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(9));
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(8));
    }

    public boolean hasProgressState(boolean isActive) {
        // True when the first category of the default course-2 or course-3 group is in state 5, or
        // when the downloader needs an update. Example: states 5 and -1 give true. Both -1 with no
        // update needed give false.
        int languageId = AppUtils.getOrCreateStoredValue(this);
        GameProgress gameProgress = new GameProgress(this);

        // A stored language value of 0 or less skips every check and returns false.
        if (languageId > 0) {
            boolean needsDownloads = ResourceDownloader.getInstance(this, isActive).needsUpdate();

            try {
                // -1 marks a course whose default category was not found, and it never equals 5.
                int stateWords = -1;
                int statePhrases = -1;

                LessonInfo words = AppUtils.getDefaultCategory(this, 2, languageId);

                if (words != null) {
                    int groupID = words.getGroupId();
                    // Only the first category of each default group is checked.
                    int categoryID = words.getCategories().get(0).getId();
                    stateWords = gameProgress.getState(languageId, 2, groupID, categoryID, isActive);

                    FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", "stateWords: " + categoryID + " " + stateWords);
                }

                LessonInfo phrases = AppUtils.getDefaultCategory(this, 3, languageId);

                if (phrases != null) {
                    int groupID = phrases.getGroupId();
                    int categoryID = phrases.getCategories().get(0).getId();
                    statePhrases = gameProgress.getState(languageId, 3, groupID, categoryID, isActive);

                    FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", "statePhrases: " + categoryID + " " + statePhrases);
                }

                return stateWords == 5 || statePhrases == 5 || needsDownloads;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return false;
    }

    public void maybeShowPaywall() {
        int languageId = AppUtils.getOrCreateStoredValue(this);
        boolean isInTrial = SubscriptionManager.getInstance(this).isCurrentStatusActive(languageId);

        // Nothing happens offline. Network type 1 asks the user first, and any other non-zero type
        // resets and re-downloads at once.
        if (AppUtils.getNetworkType(this) != 0) {
            // hasProgressState receives the active status, which picks the downloader instance it
            // asks.
            if (hasProgressState(isInTrial)) {
                if (AppUtils.getNetworkType(this) == 1) {
                    // Posted to the UI thread because clearSessionData, which calls this, can run
                    // from a background credential callback through finishLogout.
                    runOnUiThread(() -> showPaywallDialog(isInTrial));
                } else {
                    resetLearningData(isInTrial);
                }
            }
        }
    }

    public final void resetLearningData(boolean isInTrial) {
        // All downloads are cancelled before re-queuing, so course 2 and course 3 categories in
        // state 5 and the alphabet resources are queued afresh.
        ResourceDownloader.getInstance(this, isInTrial).cancelAllDownloads();
        updateUserState(2, isInTrial);
        updateUserState(3, isInTrial);
        ResourceDownloader.getInstance(this, isInTrial).downloadAlphabetResources(false);
    }

    public final void updateUserState(Integer courseId, boolean isInTrial) {
        // Queues a download of the first category of the course's default group only when its
        // state is 5. A missing category does nothing, and exceptions are recorded rather than
        // thrown.
        int languageId = AppUtils.getOrCreateStoredValue(this);
        GameProgress gameProgress = new GameProgress(this);

        LessonInfo category = AppUtils.getDefaultCategory(this, courseId, languageId);

        if (category != null) {
            try {
                int groupID = category.getGroupId();
                int categoryID = category.getCategories().get(0).getId();

                int state = gameProgress.getState(languageId, courseId, groupID, categoryID, isInTrial);
                FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", categoryID + " " + state);

                if (state == 5) {
                    ResourceDownloader.getInstance(this, isInTrial).enqueueDownload(courseId, languageId, groupID, categoryID);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void showPaywallDialog(boolean isInTrial) {
        // Skipped when the activity is finishing. ProgressDialogListener carries isInTrial to
        // resetLearningData when the primary button is pressed.
        if (!isFinishing()) {
            MessageDialog2 dlg = new MessageDialog2(this);
            dlg.showSimple(getResources().getString(R.string.button_title_voice_detect),
                    getResources().getString(R.string.button_message_voice_detect),
                    getResources().getString(R.string.proceed_button_text),
                    getResources().getString(R.string.voice_detect_cancel_text),
                    true);
            dlg.setChoiceListener(new ProgressDialogListener(this, isInTrial));
        }
    }

    public void handleLogoutRequest() {
        // Only a signed-in, non-anonymous user is logged out. The stored value is the sanitized
        // uid, or "NULL" if auth has no user at that moment.
        if (isUserSignedIn()) {
            AppPreferences.setRemoveAccountUid(this,
                    auth != null && auth.getCurrentUser() != null ? AppUtils.sanitizeUid(auth.getCurrentUser().getUid()) : "NULL");

            // true means no restart. The sign-out and its cleanup continue asynchronously after
            // this returns.
            signOutFirebase(true);
            // Set after the sign-out starts. The next handleSignInResult uses it together with the
            // stored uid to offer the welcome-back choice.
            showWelcome = true;
            // Posted at once, before the asynchronous cleanup in finishLogout has run.
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(7, null));
        }
    }

    /**
     * The JSON carries the email and the current language id. The request goes out only if
     * FirebaseAuth.getInstance().getCurrentUser() is non-null, through getIdToken(true) and a listener holding a weak
     * reference to this activity. Any exception is dropped. The progress dialog is started before
     * that point.
     */
    public void sendEmailAccountRequest(String emailAddress, boolean showProgress, boolean isReset) {
        try {
            if (showProgress) {
                startEmailProgress();
            }

            JSONObject json = new JSONObject();
            json.put("email", emailAddress);
            json.put("lang_id", AppUtils.getLanguageId(this));

            String data = json.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {
                // The weak reference lets the reply handlers in postWithToken skip all UI work
                // once the activity has been collected.
                WeakReference refContext = new WeakReference<>(this);

                user.getIdToken(true).addOnCompleteListener(new EmailRequestTokenListener(this, refContext, isReset, data, emailAddress, showProgress));
            }
        } catch (Exception ignored) {}
    }

    public final void signInWithFacebookToken(final com.facebook.AccessToken accessToken) {
        // Wraps the Facebook token in a Firebase credential whose provider is "facebook.com".
        // signInWithCredential records that as sign-in type 4.
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        signInWithCredential(credential);
    }

    public final void firebaseAuthWithGoogleCredential(Credential credential) {
        // The credential's provider is "google.com", so signInWithCredential stores sign-in type
        // 3. The access token argument is null, and the ID token is read from the credential data.
        if (credential instanceof CustomCredential && credential.getType()
                .equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
            // Create a Google Id Token Firebase credential.
            AuthCredential firebaseCredential =
                    GoogleAuthProvider.getCredential(com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
                            .createFrom(credential.getData())
                            .getIdToken(), null);

            // Sign in to Firebase with the Google Id Token credential.
            signInWithCredential(firebaseCredential);
            return;
        }
        // Any other credential ends with reportAuthError(null), the generic auth failure message.
        reportAuthError(null);
    }

    /**
     * The provider id from credential.getProvider() picks the stored sign-in type: "google.com" is 3,
     * "playgames.google.com" is 6, and "facebook.com" is 4. Any other id skips saveDisplayName,
     * leaving the nickname and sign-in type as they were, but handleFirebaseUser still runs.
     */
    public final void signInWithCredential(AuthCredential credential) {
        // Set before the asynchronous sign-in. The failure branch clears it directly, and the
        // success branch clears it through handleFirebaseUser.
        isLoginInProgress = true;
        initFirebaseAuth();

        // The listener is scoped to this activity, so the Tasks API drops it if the activity stops
        // first.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            switch (credential.getProvider()) {
                                case "google.com":
                                    saveDisplayName(task.getResult(), 3);
                                    break;
                                case "playgames.google.com":
                                    saveDisplayName(task.getResult(), 6);
                                    break;
                                case "facebook.com":
                                    saveDisplayName(task.getResult(), 4);
                                    break;
                            }

                            handleFirebaseUser(task.getResult(), false);
                        } else {
                            isLoginInProgress = false;
                            reportAuthError(task.getException().getMessage());
                        }
                    }
                });
    }

    public void saveDisplayName(AuthResult authResult, int type) {
        if (authResult != null) {
            if (authResult.getUser() != null) {
                // The nickname is taken from the first non-empty source for the type. Type 1:
                // display name, email, profile displayName, userPrincipalName. Type 2: profile
                // name, then email. Types 3, 5 and 6: display name only. Type 4: display name,
                // then email. Type 7: display name, profile name, email.
                String userNick = null;

                try {
                    // A missing getAdditionalUserInfo throws inside the try, and the catch keeps
                    // whatever was found before. Example: type 1 with no display name and no email
                    // ends with a null nickname.
                    switch (type) {
                        case 1:
                            userNick = authResult.getUser().getDisplayName();

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = authResult.getUser().getEmail();
                            }

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = (String) authResult.getAdditionalUserInfo().getProfile().get("displayName");
                            }

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = (String) authResult.getAdditionalUserInfo().getProfile().get("userPrincipalName");
                            }
                            break;
                        case 2:
                            userNick = (String) authResult.getAdditionalUserInfo().getProfile().get("name");

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = authResult.getUser().getEmail();
                            }
                            break;
                        case 3:
                        case 5:
                        case 6:
                            userNick = authResult.getUser().getDisplayName();
                            break;
                        case 4:
                            userNick = authResult.getUser().getDisplayName();

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = authResult.getUser().getEmail();
                            }
                            break;
                        case 7:
                            userNick = authResult.getUser().getDisplayName();

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = (String) authResult.getAdditionalUserInfo().getProfile().get("name");
                            }

                            if (userNick == null || userNick.isEmpty()) {
                                userNick = authResult.getUser().getEmail();
                            }
                            break;
                    }
                } catch (Exception ignored) {
                }

                // A null or empty result leaves the stored nickname unchanged.
                if (userNick != null && !userNick.isEmpty()) {
                    AppPreferences.setUserNickName(this, userNick);
                }

                // The sign-in type is recorded even when no nickname was found.
                recordProviderLogin(authResult, type);
            }
        }
    }

    public final void recordProviderLogin(AuthResult authResult, int type) {
        // Types 1 to 7 are stored unchanged, and types 3 and 5 also store the account email. Any
        // other value stores nothing.
        switch (type) {
            case 1:
                AppPreferences.setUserSignInType(this, 1);
                break;
            case 2:
                AppPreferences.setUserSignInType(this, 2);
                break;
            case 3:
                AppPreferences.setUserSignInType(this, 3);
                saveUserEmail(authResult);
                break;
            case 4:
                AppPreferences.setUserSignInType(this, 4);
                break;
            case 5:
                AppPreferences.setUserSignInType(this, 5);
                saveUserEmail(authResult);
                break;
            case 6:
                AppPreferences.setUserSignInType(this, 6);
                break;
            case 7:
                AppPreferences.setUserSignInType(this, 7);
                break;
        }
    }

    public void createUserWithEmail(final String email, final String password) {
        // Email sign-up. After local checks, the address goes to AppUtils.verifyEmailAddress, and
        // the parsed reply decides between creating the account and showing a dialog.
        initFirebaseAuth();
        startEmailProgress();

        if (showOfflineMessage()) {
            return;
        }

        // && binds tighter than ||, so this reads email != null && (email not empty || (password
        // non-null && password not empty)). Example: a null email or two empty fields show the
        // empty-fields dialog, and "" with "pw" reaches the email-missing dialog.
        if (email != null && (!email.isEmpty() || password != null && !password.isEmpty())) {
            if (email.isEmpty()) {
                showInfoDialog(getString(R.string.email_fail_title),
                        getString(R.string.email_fail_message));
            } else {
                if (password.isEmpty()) {
                    showInfoDialog(getString(R.string.password_fail_title),
                            getString(R.string.password_fail_message));
                } else {
                    if (AppUtils.isValidEmail(email)) {
                        // Passwords shorter than 6 characters are refused before any network call.
                        if (password.length() >= 6) {
                            AppUtils.verifyEmailAddress(this, email, new Response.Listener() {
                                @Override
                                public void onResponse(Object value) {
                                    handleSignUpResponse((String) value);
                                }

                                private void handleSignUpResponse(String result) {
                                    SpellCheckResult spellCheck = AppUtils.parseDebounceResponse(result);
                                    int verificationResult = spellCheck.getCode();

                                    // Status 1 is required before any code is looked at. Every
                                    // other status is logged to Crashlytics and shows the
                                    // invalid-address dialog.
                                    if (spellCheck.getStatus() == 1) {
                                        // Precedence groups the last term as (code 7 && subCode
                                        // 1), so codes 4, 5 and 8, or 7 with subCode 1, go on to
                                        // create the account. Example: code 7 with subCode 0 falls
                                        // through to the suggestion check.
                                        if (verificationResult == 4
                                                || verificationResult == 5
                                                || verificationResult == 8
                                                || verificationResult == 7 && spellCheck.getSubCode() == 1) {

                                            signInWithEmailPassword(email, password);
                                        } else if (verificationResult != 6) {
                                            // Codes 2 and 3 show the unclear-address dialog, and
                                            // code 6 the invalid-symbol dialog below.
                                            if (verificationResult == 2 || verificationResult == 3) {
                                                showInfoDialog(getString(R.string.unclear_email_title),
                                                        getString(R.string.unclear_email_text));
                                            } else {
                                                if (!spellCheck.getSuggestion().isEmpty()) {
                                                    // A suggested correction opens
                                                    // showAccountExistsDialog with it and the same
                                                    // password. Its fix button calls this method again
                                                    // with the suggestion.
                                                    showAccountExistsDialog(spellCheck.getSuggestion(), password);
                                                } else {
                                                    FirebaseCrashlytics.getInstance().log("createUserWithEmailAndPassword_1:" + email + "=" + verificationResult);

                                                    showInfoDialog(getString(R.string.email_invalid_title),
                                                            getString(R.string.email_invalid_message));
                                                }
                                            }
                                        } else {
                                            showInfoDialog(getString(R.string.invalid_symbol_email_title),
                                                    getString(R.string.invalid_symbol_email_text));
                                        }
                                    } else {
                                        FirebaseCrashlytics.getInstance().log("createUserWithEmailAndPassword_2:" + email + "=" + verificationResult);
                                        showInfoDialog(getString(R.string.email_invalid_title),
                                                getString(R.string.email_invalid_message));
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // If the verification request itself fails, the account is
                                    // created anyway.
                                    signInWithEmailPassword(email, password);
                                }
                            });
                        } else {
                            showInfoDialog(getString(R.string.password_too_short_title),
                                    getString(R.string.password_too_short_message));
                        }
                    } else {
                        showInfoDialog(getString(R.string.email_invalid_title),
                                getString(R.string.email_invalid_message));
                    }
                }
            }
        } else {
            showInfoDialog(getString(R.string.email_password_empty_title),
                    getString(R.string.email_password_empty_message));
        }
    }

    public final void signInWithEmailPassword(final String userEmail, final String userPass) {
        // Creates the Firebase account with createUserWithEmailAndPassword. Nothing happens while
        // the activity is finishing or auth is null.
        if (!isFinishing()) {
            if (auth != null) {
                boolean isOffline = showOfflineMessage();

                if (!isOffline) {
                    auth.createUserWithEmailAndPassword(userEmail, userPass).addOnCompleteListener(AuthOnboardingActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // On success the nickname is saved as type 5, and the confirmation
                                // mail request follows. Its "100" reply is handled as id 1, whose
                                // dialog leads on to finishLogin.
                                saveDisplayName(task.getResult(), 5);
                                sendEmailAccountRequest(userEmail, false, false);
                            } else {
                                if (task.isComplete()) {
                                    // The typed values are passed on, so for example "already in
                                    // use" opens the provider lookup for that address.
                                    showAuthErrorDialog(task.getException().getMessage(), userEmail, userPass);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public final boolean showOfflineMessage() {
        // Network type 0 is the offline case. The dialog is shown here, and callers return at once
        // on true without any other message.
        if (AppUtils.getNetworkType(this) == 0) {
            MessageDialog dlg = new MessageDialog();
            dlg.showTitledMessage(this, getResources().getString(R.string.no_internet_title_text),
                    getResources().getString(R.string.no_internet_message_text));

            return true;
        }
        return false;
    }

    /**
     * loadingHelper is reused. Its close button is switched before each show: offered for a
     * provider sign-in, hidden while an email request runs.
     */
    public void startLoginProgress() {
        if (loadingHelper == null) {
            loadingHelper = new DelayedDialog();
        }
        loadingHelper.enableDismiss();
        loadingHelper.show(this);
    }

    public void startEmailProgress() {
        if (loadingHelper == null) {
            loadingHelper = new DelayedDialog();
        }
        // Dismiss is disabled here, so email routes and loginType 1 cannot close the progress
        // before the request ends.
        loadingHelper.disableDismiss();
        loadingHelper.show(this);
    }

    public void hideProgress() {
        // Skipped when no dialog was ever created or the activity is finishing. The Crashlytics
        // key marks the last hide.
        if (loadingHelper != null && !isFinishing()) {
            FirebaseCrashlytics.getInstance().setCustomKey("fefrefe", "hide progress");
            loadingHelper.dismiss();
        }
    }

    public final void showAuthErrorDialog(String text, String userEmail, String userPass) {
        // Hides the progress, then matches the Firebase message text in order. contains already
        // covers an exact match, and equalsIgnoreCase only adds matches that differ in case. A
        // non-null text matching none of them shows nothing further.
        hideProgress();

        if (text != null) {
            if (text.contains("The supplied auth credential is incorrect, malformed or has expired.") ||
                    text.equalsIgnoreCase("The supplied auth credential is incorrect, malformed or has expired.")) {
                AppUtils.showMessage(this, getResources().getString(R.string.the_supplied_auth_incorrect_text));
            } else if (text.contains("The email address is badly formatted.") ||
                    text.equalsIgnoreCase("The email address is badly formatted.")) {
                showInfoDialog(getString(R.string.email_invalid_title), getString(R.string.email_invalid_message));
            } else if (text.contains("The password is invalid or the user does not have a password.") ||
                    text.equalsIgnoreCase("The password is invalid or the user does not have a password.")) {
                // A wrong password offers a reset for the typed email through
                // showAccountErrorDialog.
                showAccountErrorDialog(userEmail);
            } else if (text.contains("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.") ||
                    text.equalsIgnoreCase("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.")) {
                // The three account-conflict texts all ask the backend which provider owns the
                // email.
                showProviderDialog(userEmail);
            } else if (text.contains("The email address is already in use by another account.") ||
                    text.equalsIgnoreCase("The email address is already in use by another account.")) {
                showProviderDialog(userEmail);
            } else if (text.contains("This credential is already associated with a different user account.") ||
                    text.equalsIgnoreCase("This credential is already associated with a different user account.")) {
                showProviderDialog(userEmail);
            } else if (text.contains("The user account has been disabled by an administrator.") ||
                    text.equalsIgnoreCase("The user account has been disabled by an administrator.")) {
                // Disabled and missing accounts both offer to sign up again with the same email
                // and password.
                showRetrySignUpDialog(userEmail, userPass);
            } else if (text.contains("There is no user record corresponding to this identifier. The user may have been deleted.") ||
                    text.equalsIgnoreCase("There is no user record corresponding to this identifier. The user may have been deleted.")) {
                showRetrySignUpDialog(userEmail, userPass);
            } else if (text.contains("We have blocked all requests from this device due to unusual activity. Try again later.") ||
                    text.equalsIgnoreCase("We have blocked all requests from this device due to unusual activity. Try again later.")) {
                AppUtils.showMessage(this, getResources().getString(R.string.action_blocked_by_firebase_text));
            } else if (text.contains("The given password is too weak, please choose a stronger password.") ||
                    text.equalsIgnoreCase("The given password is too weak, please choose a stronger password.")) {
                AppUtils.showMessage(this, getResources().getString(R.string.weak_password_text));
            } else if (text.contains("The email corresponding to this action failed to send as the provided recipient email address is invalid.") ||
                    text.equalsIgnoreCase("The email corresponding to this action failed to send as the provided recipient email address is invalid.")) {
                AppUtils.showMessage(this, getResources().getString(R.string.recipient_password_text));
            } else if (text.contains("The API that you are calling is not available on devices without Google Play Services.") ||
                    text.equalsIgnoreCase("The API that you are calling is not available on devices without Google Play Services.")) {
                AppUtils.showMessage(this, getResources().getString(R.string.api_not_available_text));
            } else if (text.contains("The user's credential has expired. The user must sign in again.") ||
                    text.equalsIgnoreCase("The user's credential has expired. The user must sign in again.")) {
                showInfoDialog(getString(R.string.signout_title), getString(R.string.signout_message));
            }
        } else {
            // A null message shows the generic auth failure text.
            AppUtils.showMessage(this, getResources().getString(R.string.auth_fail_message));
        }
    }

    public final void showAccountErrorDialog(final String userEmail) {
        hideProgress();

        MessageDialog2 dlg = new MessageDialog2(this);
        dlg.showSimple(getString(R.string.account_error_title), getResources().getString(R.string.account_error_message),
                getResources().getString(R.string.reset_password_button), getResources().getString(R.string.ok_button), false);
        dlg.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                // The reset button posts MessageEvent(14, userEmail). The OK button only closes
                // the dialog.
                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(14, userEmail));
                return false;
            }

            @Override
            public boolean onSecondary() {
                return false;
            }
        });
    }

    public final void showProviderDialog(final String email) {
        // Starts the dismissible progress, then calls the callable function EMAIL_get_provider
        // with {"email": email}.
        startLoginProgress();

        Map<String, Object> data = new HashMap<>();
        data.put("email", email);

        FirebaseFunctions.getInstance()
                .getHttpsCallable("EMAIL_get_provider")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // A failed call is handled only by the failure listener below. This
                        // listener returns so that just one dialog appears.
                        if (task.getException() != null) {
                            return;
                        }
                        hideProgress();

                        String title = getString(R.string.sign_method_title);
                        String message = getString(R.string.default_provider_message);

                        if (task.isSuccessful()) {
                            try {
                                // getData().toString() is parsed as JSON, and its "data" number
                                // names the provider. Codes 1 and 3 to 9 pick a message. 2, any
                                // other number or a parse error keep the default text.
                                JSONObject object = new JSONObject(((HttpsCallableResult) task.getResult()).getData().toString());

                                switch (object.getInt("data")) {
                                    case 1:
                                        message = getResources().getString(R.string.provider_message, getString(R.string.email_and_password));
                                        break;
                                    case 3:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.google_capital));
                                        break;
                                    case 4:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.facebook));
                                        break;
                                    case 5:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.apple_id));
                                        break;
                                    case 6:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.yahoo_colon));
                                        break;
                                    case 7:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.microsoft));
                                        break;
                                    case 8:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.microsoft_spaced));
                                        break;
                                    case 9:
                                        message = getResources().getString(R.string.provider_message_2, getString(R.string.apple_id_spaced));
                                        break;
                                }

                            } catch (Exception ignored) {
                            }
                        }

                        MessageDialog2 dlg = new MessageDialog2(AuthOnboardingActivity.this);
                        dlg.showSimple(title, message, getResources().getString(R.string.reset_password),
                                getResources().getString(R.string.ok_button), false);

                        dlg.setChoiceListener(new MessageDialog2.ChoiceListener() {
                            @Override
                            public boolean onPrimary() {
                                // Both the success and the failure dialog post MessageEvent(7,
                                // email) from the reset button.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(7, email));
                                return false;
                            }

                            @Override
                            public boolean onSecondary() {
                                return false;
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideProgress();

                        MessageDialog2 dlg = new MessageDialog2(AuthOnboardingActivity.this);
                        dlg.showSimple(getResources().getString(R.string.sign_method_title), getResources().getString(R.string.default_provider_message),
                                getResources().getString(R.string.reset_password), getResources().getString(R.string.ok_button), false);

                        dlg.setChoiceListener(new MessageDialog2.ChoiceListener() {
                            @Override
                            public boolean onPrimary() {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(7, email));
                                return false;
                            }

                            @Override
                            public boolean onSecondary() {
                                return false;
                            }
                        });
                    }
                });
    }

    /**
     * Told once by SubscriptionManager when the store reports a subscription of productId as
     * canceled (it may still run until its end date). Skipped when the activity is finishing.
     */
    public void showSubscriptionCanceled(final String productId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    new MessageDialog().showTitledMessage(AuthOnboardingActivity.this, getString(R.string.subscription_canceled_title), getString(R.string.subscription_canceled_message));
                }
            }
        });
    }

    public final void showAccountExistsDialog(String email, String password) {
        // Shown with a suggested address. The fix button posts MessageEvent(15, email) and
        // retries: with no password it re-checks the address through checkEmailAccountExists, and
        // with one it restarts the sign-up with the suggestion.
        if (!isFinishing()) {
            hideProgress();

            MessageDialog2 dlg = new MessageDialog2(this);
            dlg.showSimple(getResources().getString(R.string.account_exists_title), getResources().getString(R.string.account_already_exists_message, email),
                    getResources().getString(R.string.button_fix_it), getResources().getString(R.string.cancel), false);
            dlg.setChoiceListener(new MessageDialog2.ChoiceListener() {
                @Override
                public boolean onPrimary() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(15, email));

                    if (password == null)
                        checkEmailAccountExists(email);
                    else
                        createUserWithEmail(email, password);
                    return false;
                }

                @Override
                public boolean onSecondary() {
                    // Cancel passes the sign-out permission texts to AppUtils.sendEmail.
                    showSignOutDialogStatic();
                    return false;
                }
            });
        }
    }

    public void checkEmailAccountExists(final String email) {
        // Checks a new address before asking the backend to change to it. Unlike
        // createUserWithEmail, the status is not checked and code 7 is accepted with any sub code.
        // Example: code 7 with subCode 0 proceeds here but not in the sign-up.
        startLoginProgress();

        if (showOfflineMessage()) {
            return;
        }

        if (email != null && !email.isEmpty()) {
            if (AppUtils.isValidEmail(email)) {
                AppUtils.verifyEmailAddress(this, email, new Response.Listener() {
                    @Override
                    public void onResponse(Object value) {
                        handleEmailCheck((String) value);
                    }

                    private void handleEmailCheck(String result) {
                        SpellCheckResult spellCheck = AppUtils.parseDebounceResponse(result);
                        int verificationResult = spellCheck.getCode();

                        if (verificationResult == 4 || verificationResult == 5 || verificationResult == 7 || verificationResult == 8) {
                            // postEmailAccountRequest sends only while a Firebase user is signed
                            // in. Otherwise nothing is sent and the progress stays.
                            postEmailAccountRequest(email);
                        } else if (verificationResult == 6) {
                            showInfoDialog(getString(R.string.invalid_symbol_email_title),
                                    getString(R.string.invalid_symbol_email_text));
                        } else if (verificationResult == 2 || verificationResult == 3) {
                            showInfoDialog(getString(R.string.unclear_email_title),
                                    getString(R.string.unclear_email_text));
                        } else {
                            if (!spellCheck.getSuggestion().isEmpty()) {
                                // A suggestion reopens showAccountExistsDialog with a null
                                // password, so its fix button loops back here with the suggested
                                // address.
                                showAccountExistsDialog(spellCheck.getSuggestion(), null);
                            } else {
                                showInfoDialog(getString(R.string.email_invalid_title), getString(R.string.email_invalid_message));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed verification request still goes on to the change request.
                        postEmailAccountRequest(email);
                    }
                });
            } else {
                showInfoDialog(getString(R.string.email_invalid_title),
                        getString(R.string.email_invalid_message));
            }
        } else {
            showInfoDialog(getString(R.string.email_fail_title),
                    getString(R.string.email_fail_message));
        }
    }

    public final void sendResetEmailViaServer(final String email) {
        // POSTs {"email", "lang_id"} as JSON to the reset-password path with no auth header.
        // Volley method 1 is POST.
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("lang_id", AppUtils.getLanguageId(this));

            final String data = json.toString();
            WeakReference<Context> refContext = new WeakReference<>(this);

            final com.android.volley.Request sr = new com.android.volley.toolbox.StringRequest(1,
                    ServerUrl.of("https://auth-functions.example/Register_Auth_Action/resetPassword"),
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object value) {
                            handleResetResponse((String) value);
                        }

                        private void handleResetResponse(String result) {
                            // All UI work is skipped once the weak reference has been cleared.
                            if (refContext.get() != null) {
                                hideProgress();

                                // "100" shows the sent dialog, whose close removes the reset
                                // fragment. "101", "103" and "105" show specific texts, and any
                                // other reply the default failure.
                                if (result.equalsIgnoreCase("100")) {
                                    MessageDialog dlg = new MessageDialog();
                                    dlg.setCloseListener(new MessageDialog.CloseListener() {
                                        @Override
                                        public void onClose() {
                                            dismissPasswordResetFragment(email);
                                        }
                                    });
                                    dlg.showTitledMessage(AuthOnboardingActivity.this, getString(R.string.email_send_title), getString(R.string.email_send_message));
                                } else if (result.equalsIgnoreCase("101")) {
                                    AppUtils.showMessage(refContext.get(), refContext.get().getResources().getString(R.string.no_need_password_text));
                                } else if (result.equalsIgnoreCase("103")) {
                                    AppUtils.showMessage(refContext.get(), refContext.get().getResources().getString(R.string.wrong_email_text));
                                } else if (result.equalsIgnoreCase("105")) {
                                    AppUtils.showMessage(refContext.get(), refContext.get().getResources().getString(R.string.email_invalid_message));
                                } else {
                                    AppUtils.showMessage(refContext.get(), refContext.get().getResources().getString(R.string.default_fail_message));
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (refContext.get() != null) {
                                hideProgress();

                                AppUtils.showMessage(refContext.get(), getResources().getString(R.string.default_fail_message));
                            }
                        }
                    }
            ) {
                // The JSON content type and the UTF-8 bytes of the prepared data, so the server
                // receives a JSON body.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    return data == null ? null : data.getBytes(StandardCharsets.UTF_8);
                }
            };

            com.android.volley.RequestQueue queue = network.RequestManager.getQueue(this);
            // The retry policy is an initial timeout of 0 ms, one retry and a backoff multiplier
            // of 1.0.
            sr.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0F));
            queue.add(sr);
        } catch (Exception ignored) { }

    }

    public final void dismissPasswordResetFragment(String email) {
        // Removes the tagged reset fragment if present, then posts MessageEvent(3, email) whether
        // or not it was found.
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment questionnaireFragment = fragmentManager.findFragmentByTag("first_start_up_password_reset_fragment");
        if (questionnaireFragment != null) {
            fragmentManager.beginTransaction().remove(questionnaireFragment).commit();
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(3, email));
    }

    public void requestPasswordReset(String email) {
        initFirebaseAuth();

        // The offline check comes before the progress here, so the no-internet case shows no
        // progress dialog.
        if (showOfflineMessage()) {
            return;
        }

        startEmailProgress();

        // Empty or malformed addresses hide the progress through showInfoDialog. A valid one keeps
        // it until the server reply.
        if (email != null && !email.isEmpty()) {
            if (AppUtils.isValidEmail(email)) {
                sendResetEmailViaServer(email);
            } else {
                showInfoDialog(getString(R.string.email_invalid_title),
                        getString(R.string.email_invalid_message));
            }
        } else {
            showInfoDialog(getString(R.string.email_fail_title),
                    getString(R.string.email_fail_message));
        }
    }

    public final void postEmailAccountRequest(String email) {
        // Same JSON as sendEmailAccountRequest, but the token step goes to the change-email path
        // and its reply is handled as id 2. No user means no request.
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("lang_id", AppUtils.getLanguageId(this));

            String data = json.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {
                WeakReference refContext = new WeakReference<>(this);

                user.getIdToken(true).addOnCompleteListener(new EmailCheckTokenListener(this, refContext, email, data));
            }
        } catch (Exception ignored) {}
    }

    public final void showSignOutDialogStatic() {
        AppUtils.sendEmail(this, getResources().getString(R.string.signout_permission_title),
                getResources().getString(R.string.signout_confirm_message));
    }

    public final void showInfoDialog(String title, String message) {
        // Every validation dialog passes through here, so it clears the in-progress flag and the
        // progress before handing title and message to AppUtils.sendEmail.
        isLoginInProgress = false;
        hideProgress();

        AppUtils.sendEmail(this, title, message);
    }

    public final void handleResponseCode(Context wr, String response, int id) {
        // Maps the backend reply for request kind id: 1 sign-up confirmation, 2 e-mail change, 3
        // password reset. Only "100" counts as success. 101, 103, 105 and 106 have their own
        // texts, and anything else gets the default failure.
        if (response.equalsIgnoreCase("100")) {
            MessageDialog d = new MessageDialog();

            switch (id) {
                case 1:
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(2));

                    // The confirmation dialog is skipped only when this is the first application
                    // start and the remaining time is 3. In every other case it is shown.
                    if (!AppPreferences.isFirstApplicationStartUp(this) || AppUtils.getRemainingTime(this) != 3) {
                        d.showTitledMessage(wr, wr.getResources().getString(R.string.email_success_title), getResources().getString(R.string.email_success_message_1));
                    }

                    // finishLogin(true, false) treats the new account as active and not a reset,
                    // and runs when this dialog closes.
                    d.setCloseListener(new MessageDialog.CloseListener() {
                        @Override
                        public void onClose() {
                            finishLogin(true, false);
                        }
                    });
                    break;
                case 2:
                    d.showTitledMessage(wr, wr.getResources().getString(R.string.email_change_title), getResources().getString(R.string.email_change_message));

                    d.setCloseListener(new MessageDialog.CloseListener() {
                        @Override
                        public void onClose() {
                            // Only loginType 2 posts MessageEvent(2, 0) after the change dialog
                            // closes.
                            if (loginType == 2)
                                org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(2, 0));
                        }
                    });
                    break;
                case 3:
                    d.showTitledMessage(wr, wr.getResources().getString(R.string.password_reset_success_title), getResources().getString(R.string.password_reset_success_message));
                    break;
                default:
            }
        } else if (response.equalsIgnoreCase("101")) {
            AppUtils.showMessage(wr, wr.getResources().getString(R.string.no_need_password_text));
        } else if (response.equalsIgnoreCase("103")) {
            AppUtils.showMessage(wr, wr.getResources().getString(R.string.wrong_email_text));
        } else if (response.equalsIgnoreCase("105")) {
            AppUtils.showMessage(wr, wr.getResources().getString(R.string.remote_server_password_text));
        } else if (response.equalsIgnoreCase("106")) {
            AppUtils.showMessage(wr, wr.getResources().getString(R.string.country_restriction_message));
        } else {
            AppUtils.showMessage(wr, wr.getResources().getString(R.string.default_fail_message));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // For an unverified email account, reload fetches the user's data again from Firebase, so
        // a verification done elsewhere shows up in isEmailVerified.
        if (isUserSignedIn() && isPremiumPromptNeeded()) {
            if (auth != null && auth.getCurrentUser() != null) {
                auth.getCurrentUser().reload();
            }
        }
    }

    /**
     * True only when isAnonymous() and e() are both false and the stored sign-in type is 5, which is the
     * email route.
     */
    public boolean isPremiumPromptNeeded() {
        // Holds the stored sign-in type. 5 is the value saveDisplayName records for the email
        // routes.
        int subscriptionMask = AppPreferences.getUserSignInType(this);
        boolean show = false;

        if (auth != null && auth.getCurrentUser() != null) {
            if (!auth.getCurrentUser().isAnonymous() && !auth.getCurrentUser().isEmailVerified() && subscriptionMask == 5) {
                show = true;
            }
        }

        return show;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result to the Facebook callback manager, which the Facebook SDK needs in
        // order to deliver its login result. Exceptions are dropped.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (facebookCallbackManager != null)
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {}
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's current language before the activity loads any
        // resources.
        super.attachBaseContext(AppearanceHelper.applyCurrentLanguage(newBase));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed when one of three tagged fragments exists. They are checked in this
        // order, and the first one found goes to AppUtils.showFragment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment questionnaireFragment = fragmentManager.findFragmentByTag("performance_password_forgot_fragment_tag");
            if (questionnaireFragment != null) {
                AppUtils.showFragment(this, questionnaireFragment);
                return true;
            }

            questionnaireFragment = fragmentManager.findFragmentByTag("performance_sign_in_fragment_tag");
            if (questionnaireFragment != null) {
                AppUtils.showFragment(this, questionnaireFragment);
                return true;
            }

            questionnaireFragment = fragmentManager.findFragmentByTag("performance_register_fragment_tag");
            if (questionnaireFragment != null) {
                AppUtils.showFragment(this, questionnaireFragment);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void signInWithYahoo(int loginType) {
        this.loginType = loginType;
        // Finishes a pending provider sign-in if Firebase holds one, else starts a new one.
        // Success saves type 2, profile name then email, and continues through handleFirebaseUser.
        isLoginInProgress = true;
        initFirebaseAuth();

        if (showOfflineMessage()) {
            return;
        }

        if (loginType == 1)
            startEmailProgress();
        else
            startLoginProgress();

        // getInstance returns the default instance, the same one auth holds.
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();
        if (pendingResultTask != null) {
            // There's something already here! Finish the sign-in for your user.
            pendingResultTask
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    saveDisplayName(authResult, 2);
                                    handleFirebaseUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    isLoginInProgress = false;
                                    reportAuthError(e.getMessage());
                                }
                            });
        } else {
            // There's no pending result so you need to start the sign-in flow.
            OAuthProvider.Builder build = OAuthProvider.newBuilder("yahoo.com");
            // prompt=login is sent as a custom parameter to the provider's login page.
            build.addCustomParameter("prompt", "login");

            auth.startActivityForSignInWithProvider(this, build.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    saveDisplayName(authResult, 2);
                                    handleFirebaseUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    isLoginInProgress = false;
                                    reportAuthError(e.getMessage());
                                }
                            });
        }
    }

    public void signInWithMicrosoft(int loginType) {
        // Same shape as the Yahoo route with type 1 and prompt=consent. Its failure listeners rely
        // on reportAuthError to clear the in-progress flag.
        initFirebaseAuth();
        this.loginType = loginType;
        isLoginInProgress = true;

        if (showOfflineMessage()) {
            return;
        }

        if (loginType == 1)
            startEmailProgress();
        else
            startLoginProgress();

        Task<AuthResult> pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null) {
            // There's something already here! Finish the sign-in for your user.
            pendingResultTask
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    saveDisplayName(authResult, 1);
                                    handleFirebaseUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    reportAuthError(e.getMessage());
                                }
                            });
        } else {
            // There's no pending result so you need to start the sign-in flow.
            OAuthProvider.Builder build = OAuthProvider.newBuilder("microsoft.com");
            build.addCustomParameter("prompt", "consent");
            auth.startActivityForSignInWithProvider(this, build.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    saveDisplayName(authResult, 1);
                                    handleFirebaseUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    reportAuthError(e.getMessage());
                                }
                            });
        }
    }

    public void signInWithApple(int loginType) {
        this.loginType = loginType;
        isLoginInProgress = true;

        if (showOfflineMessage()) {
            return;
        }

        // The Apple route always uses the dismissible progress, whatever loginType is.
        startLoginProgress();

        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        // The double-brace list is an anonymous ArrayList subclass holding the two requested
        // scopes.
        provider.setScopes(
                new ArrayList<String>() {
                    {
                        add("email");
                        add("name");
                    }
                });

        // auth is set to the default instance here, so this route works even when initFirebaseAuth
        // has not run. Success saves type 7 and goes to handleFirebaseUser.
        auth = FirebaseAuth.getInstance();
        Task<AuthResult> pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null) {
            // There's something already here! Finish the sign-in for your user.
            pendingResultTask
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    saveDisplayName(authResult, 7);
                                    handleFirebaseUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    reportAuthError(e.getMessage());
                                }
                            });
        } else {
            // There's no pending result so you need to start the sign-in flow.
            auth.startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    saveDisplayName(authResult, 7);
                                    handleFirebaseUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    reportAuthError(e.getMessage());
                                }
                            });
        }
    }

    /**
     * All routes here end in handleSignInResult unless result or its user is null. In that case
     * only the in-progress flag is cleared. A uid that fails AppUtils.isValidName is replaced from
     * getIdToken(true): first the "user_id" entry of getClaims(), then the token text getToken() through
     * parseUserIdFromToken. If the token result is null or the call fails, getUid() is used as it
     * stands.
     */
    public void handleFirebaseUser(AuthResult result, boolean isPasswordReset) {
        // Cleared first, so the flag is false even when this ends early because the result or its
        // user is null.
        isLoginInProgress = false;

        if (result != null) {
            if (result.getUser() != null) {
                // Only a uid that AppUtils.isDisplayName rejects costs the extra token round trip.
                // Otherwise the uid goes straight to handleSignInResult.
                if (!AppUtils.isDisplayName(result.getUser().getUid())) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Incorrect userId for user: " + result.getUser().getUid()));

                    result.getUser().getUid();

                    result.getUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        @Override
                        public void onSuccess(GetTokenResult tokens) {
                            if (tokens != null && tokens.getToken() != null) {
                                Map<String, Object> details = tokens.getClaims();
                                String userId = null;

                                // An absent key leaves userId null. A present claim becomes text
                                // through String.valueOf.
                                if (details.containsKey("user_id"))
                                    userId = String.valueOf(details.get("user_id"));

                                details.toString();

                                // If the map has no valid "user_id", the id is parsed from the
                                // token text instead. That parse can return null, and
                                // handleSignInResult then falls back to getUid() for the analytics
                                // identity.
                                if (AppUtils.isDisplayName(userId)) {
                                    handleSignInResult(result, userId, isPasswordReset);
                                } else {
                                    handleSignInResult(result, parseUserIdFromToken(tokens.getToken()), isPasswordReset);
                                }
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Throwable("Null value for GetTokenResult"));

                                // With no token, the uid as it stands is used, after recording the
                                // problem.
                                handleSignInResult(result, result.getUser().getUid(), isPasswordReset);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(new Throwable("onFailure for GetTokenResult. error: " + e.getMessage()));

                            // A failed token refresh also falls back to the uid as it stands.
                            handleSignInResult(result, result.getUser().getUid(), isPasswordReset);

                        }
                    });
                } else {
                    handleSignInResult(result, result.getUser().getUid(), isPasswordReset);
                }
            }
        }
    }

    /**
     * The same id goes to the preferences, analytics.setUserId and FirebaseCrashlytics.getInstance().setUserId, so all three stay in
     * step.
     */
    public final void setUserIdentity(String userId) {
        AppPreferences.setCurrentUserId(this, userId);

        ensureFirebaseAnalytics();
        analytics.setUserId(userId);

        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public final void logoutUser(boolean needShowOffice) {
        AppUtils.getLanguageId(this);

        UserDataDatabase db = UserDataDatabase.getInstance(this);
        // The three databases are released before the user database name changes, so nothing keeps
        // the old user's files open.
        db.releaseInstances();
        StatsDatabase sdb = StatsDatabase.getInstance(this);
        sdb.release();
        ProgressDatabase pdb = ProgressDatabase.getInstance(this);
        pdb.release();

        // A null current user id together with the "languages_user_data" database name is the
        // guest state the rest of this method works in.
        AppPreferences.setCurrentUserId(this, null);
        AppPreferences.setCurrentUserDb(this, "languages_user_data");
        AppPreferences.setLevelWarningShow(this, true);
        AppPreferences.setUserAge(this, 0);

        // clearSessionData runs after the switch, so its download check reads the guest data.
        clearSessionData();

        AppPreferences.resetDashTabApps(this);
        // After the tab apps are reset, each of the three dashboard tabs gets DashEvent(tab, 105,
        // true).
        org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(1, 105, true));
        org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(2, 105, true));
        org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(3, 105, true));

        AppPreferences.setUserNickName(this, "");
        AppPreferences.setUserNormalName(this, "");

        // The avatar and big image files in the app's files directory are deleted if present. The
        // delete results are not checked.
        File image = new File(getFilesDir().getAbsolutePath() + "/avatar.jpg");

        if (image.exists()) {
            image.delete();
        }

        image = new File(getFilesDir().getAbsolutePath() + "/big.png");

        if (image.exists()) {
            image.delete();
        }

        AppPreferences.setUserMail(this, "");
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(4));
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(6));
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(39));

        // Database2 is reloaded only after every preference above is cleared, so it picks up the
        // guest settings.
        Database2.reload(this);
        SubscriptionManager.getInstance(this);
        new InAppNotifications().refreshProgressNotifications(this);
        AppPreferences.resetFreeHintsValues(this);
        AppPreferences.setNeedResetFreeHints(this, false);
        UserDataDatabase.getInstance(this);

        new InAppNotifications().saveTimestamp(this, "12", 0L);
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(25));

        // needShowOffice false ends with a restart in the current language. true leaves the
        // activity running.
        if (!needShowOffice) {
            AppearanceHelper.applyLanguageAndRestart(this, AppUtils.getLanguageId(this));
        }
    }

    public final void showRetrySignUpDialog(final String userEmail, final String userPass) {
        hideProgress();

        MessageDialog2 dlg = new MessageDialog2(this);
        // The try-again button calls createUserWithEmail with the same values, so all validation
        // and the address check run again.
        dlg.showSimple(getResources().getString(R.string.sign_up_error_title), getResources().getString(R.string.sign_up_error_message),
                getResources().getString(R.string.try_again_button_text), getResources().getString(R.string.cancel_button_text), false);
        dlg.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                createUserWithEmail(userEmail, userPass);
                return false;
            }

            @Override
            public boolean onSecondary() {
                return false;
            }
        });
    }

    public void logSessionStart(Bundle params) {
        ensureFirebaseAnalytics();
        // The caller's bundle is passed as is, and null is allowed.
        analytics.logEvent("session_started", params);
    }


    // Analytics
    public void logOnboardingType (int typeId) {
        ensureFirebaseAnalytics();

        Bundle bundle = new Bundle();
        // typeid is logged as an int.
        bundle.putInt("typeid", typeId);

        analytics.logEvent("onboarding_type", bundle);
    }

    public void logChooseCourse() {
        ensureFirebaseAnalytics();

        // Each onboarding step logs its event and records a screen view named "screen_" plus the
        // event name through ScreenTracker.
        analytics.logEvent("onb_type3_choose_course", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_choose_course");
    }

    public void logChooseNativeLanguage() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_choose_native_language", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_choose_native_language");
    }

    public void logDailyGoal() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_daily_goal", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_daily_goal");
    }

    public void logDailyGoalReply() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_daily_goal_reply", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_daily_goal_reply");
    }

    public void logOnboardingNewUser() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onboarding_new_user", null);
    }

    public void logConfirmEmail() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_confirm_email", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_confirm_email");
    }

    public void logSignInEmailAccount() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_sign_in_email_account", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_sign_in_email_account");
    }

    public void logBuildHabbit() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_build_habbit", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_build_habbit");
    }

    public void logEndLesson() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_end_lesson", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_end_lesson");
    }

    public void logLessonLoading() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_lesson_loading", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_lesson_loading");
    }

    public void logLessonReady() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_lesson_ready", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_lesson_ready");
    }

    public void logAllowNotifications() {
        ensureFirebaseAnalytics();

        // Logs the allow_notifications event but records the notifications onboarding screen.
        analytics.logEvent("allow_notifications", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_notifications");
    }

    public void logAskAge() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_ask_age", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_ask_age");
    }

    public void logCreateAccount() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_ask_create_account", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_ask_create_account");
    }

    public void logPrivacyConsent() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_privacy_consent", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_privacy_consent");
    }

    public void logHowMuchCourse() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_how_much_course", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_how_much_course");
    }

    public void logHowMuchCourseReply() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_how_much_course_reply", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_how_much_course_reply");
    }

    public void logLessonAlphabet() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_lesson_alphabet", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_lesson_alphabet");
    }

    public void logNotifications() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_notifications", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_notifications");
    }

    public void logPasswordReset() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_password_reset", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_password_reset");
    }

    public void logQuickQuestions() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_quick_questions", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_quick_questions");
    }

    public void logRegisterAccount() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_register_account", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_register_account");
    }

    public void logSignInAccount() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_sign_in_account", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_sign_in_account");
    }

    public void logStreakGoal() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_streak_goal", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_streak_goal");
    }

    public void logStreakOne() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_streak_one", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_streak_one");
    }

    public void logUserReviews() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_user_reviews", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_user_reviews");
    }

    public void logWhatAchieve() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_what_achieve", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_what_achieve");
    }

    public void logWhereStart() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_where_start", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_where_start");
    }

    public void logWhereStartReply() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_where_start_reply", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_where_start_reply");
    }

    public void logSkipGames() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_skip_games", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_where_start_reply");
    }

    public void logWhyLearnCourse() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_why_learn_course", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_why_learn_course");
    }

    public void logWhyLearnReply() {
        ensureFirebaseAnalytics();

        analytics.logEvent("onb_type3_why_learn_course_reply", null);
        new ScreenTracker().trackScreen(this, "screen_onb_type3_why_learn_course_reply");
    }

    public void logNotificationsAllowed() {
        ensureFirebaseAnalytics();

        // Same event name as logAllowNotifications, without a screen view.
        analytics.logEvent("allow_notifications", null);
    }

    public void logPlacementTestStart() {
        ensureFirebaseAnalytics();

        analytics.logEvent("placement_test_start", null);
    }

    public void logPlacementTestEnd(int level) {
        ensureFirebaseAnalytics();

        Bundle params = new Bundle();
        // The level is logged as an int.
        params.putInt("level", level);

        analytics.logEvent("placement_test_end", params);
    }

    public void logShare(String method) {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // The share method goes under the standard item_name parameter.
        params.putString("item_name", method);

        analytics.logEvent("share", params);
    }

    public void logViewPromotion(String message) {
        ensureFirebaseAnalytics();
        Bundle params = new Bundle();
        // The promotion text goes under the standard item_name parameter.
        params.putString("item_name", message);

        analytics.logEvent("view_promotion", params);
    }

    /**
     * The choice of the re-download dialog from showPaywallDialog: the primary button resets the
     * learning data for the trial state the dialog was shown with; the other button does nothing.
     */
    public static class ProgressDialogListener implements MessageDialog2.ChoiceListener {
        /**
         * Keeps a strong reference to the activity for as long as the dialog holds this listener.
         */
        private final AuthOnboardingActivity activity;
        private final boolean isInTrial;

        public ProgressDialogListener(AuthOnboardingActivity activity, boolean isInTrial) {
            this.activity = activity;
            this.isInTrial = isInTrial;
        }

        @Override
        public boolean onPrimary() {
            activity.resetLearningData(isInTrial);
            return false;
        }

        @Override
        public boolean onSecondary() {
            return false;
        }
    }

    /**
     * Sends the prepared {"email", "lang_id"} JSON to the account backend with the fresh ID token as
     * "Authorization: Bearer <token>". The reply text, a code such as "100", goes to
     * handleResponseCode with the given id, as long as the weak reference still holds the
     * activity. A failed token or request shows the default failure text.
     */
    static void postWithToken(final AuthOnboardingActivity activity, final WeakReference<Context> refContext, Task<GetTokenResult> task,
                              String url, final String data, final int id, final String email) {
        // A failed task, a null result or a null token stops before any request. It hides the
        // progress and shows the default failure, unless the activity has been collected.
        if (!task.isSuccessful() || task.getResult() == null || task.getResult().getToken() == null) {
            if (refContext.get() != null) {
                activity.hideProgress();
                FirebaseCrashlytics.getInstance().log("account request without token: " + email);
                AppUtils.showMessage(refContext.get(), refContext.get().getResources().getString(R.string.default_fail_message));
            }
            return;
        }

        // The token is read once and reused in the header for this single request.
        final String token = task.getResult().getToken();
        com.android.volley.Request request = new com.android.volley.toolbox.StringRequest(1, ServerUrl.of(url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both reply paths check the weak reference first, so a collected activity
                        // gets no dialog.
                        if (refContext.get() != null) {
                            activity.hideProgress();
                            activity.handleResponseCode(refContext.get(), response, id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (refContext.get() != null) {
                            activity.hideProgress();
                            AppUtils.showMessage(refContext.get(), refContext.get().getResources().getString(R.string.default_fail_message));
                        }
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return data.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The fresh ID token goes in the Authorization header as a Bearer token.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // The retry policy is an initial timeout of 0 ms, one retry and a backoff multiplier of
        // 1.0, the same as sendResetEmailViaServer.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0F));
        // The request is queued on the queue from network.RequestManager for this activity.
        network.RequestManager.getQueue(activity).add(request);
    }

    /**
     * The token step of sendEmailAccountRequest. A new account asks the backend to send its
     * confirmation mail (reply handled as id 1, whose dialog goes on to finishLogin); with isReset
     * the backend sends a password reset mail for the address instead (id 3). The progress shown
     * before (the sign-up's, or sendEmailAccountRequest's own with showProgress) is hidden on the
     * reply.
     */
    public static class EmailRequestTokenListener implements OnCompleteListener<GetTokenResult> {
        private final AuthOnboardingActivity activity;
        private final WeakReference<Context> refContext;
        private final boolean isReset;
        private final String data;
        private final String email;

        public EmailRequestTokenListener(AuthOnboardingActivity activity, WeakReference<Context> refContext, boolean isReset,
                                         String data, String email, boolean showProgress) {
            this.activity = activity;
            this.refContext = refContext;
            this.isReset = isReset;
            this.data = data;
            this.email = email;
        }

        @Override
        public void onComplete(Task<GetTokenResult> task) {
            // isReset picks both the path and the reply id. true gives the reset-password path and
            // id 3, false the verification path and id 1.
            postWithToken(activity, refContext, task, isReset
                            ? "https://auth-functions.example/Register_Auth_Action/resetPassword"
                            : "https://auth-functions.example/Register_Auth_Action/sendVerificationEmail",
                    data, isReset ? 3 : 1, email);
        }
    }

    /**
     * The token step of postEmailAccountRequest: the backend checks that no account uses the
     * address yet and sends the e-mail change confirmation to it (reply handled as id 2).
     */
    public static class EmailCheckTokenListener implements OnCompleteListener<GetTokenResult> {
        private final AuthOnboardingActivity activity;
        private final WeakReference<Context> refContext;
        private final String email;
        private final String data;

        public EmailCheckTokenListener(AuthOnboardingActivity activity, WeakReference<Context> refContext, String email, String data) {
            this.activity = activity;
            this.refContext = refContext;
            this.email = email;
            this.data = data;
        }

        @Override
        public void onComplete(Task<GetTokenResult> task) {
            // Always the change-email path with reply id 2, whose success dialog posts
            // MessageEvent(2, 0) on close when loginType is 2.
            postWithToken(activity, refContext, task, "https://auth-functions.example/Register_Auth_Action/changeEmail", data, 2, email);
        }
    }
}
