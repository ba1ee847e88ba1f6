/*
 * Sign-in client built on GoogleApi. signIn and signOut both hand the underlying helper a flag
 * saying whether the auth fallback module is in use, then convert the returned result into a void
 * Task. That flag comes from resolveAvailability, which computes its answer once and stores it in
 * a static field shared by every instance.
 */
package app.signin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.tasks.Task;

import auth.AuthApi;
import codec.ServiceAvailability;
import signinapi.SignInApiHelper;

public class SignInClient extends GoogleApi {
    public static final ThrowingResultConverter CONVERTER = new ThrowingResultConverter(null);
    public static int cachedAvailability = 1;

    public SignInClient(Context context, GoogleSignInOptions googleSignInOptions) {
        super(context, AuthApi.SIGN_IN_API, googleSignInOptions, new GoogleApi.Settings.Builder().setMapper(new ApiExceptionMapper()).build());
    }

    public Task signIn() {
        return PendingResultUtil.toVoidTask(SignInApiHelper.signIn(asGoogleApiClient(), getApplicationContext(), resolveAvailability() == 3));
    }

    // Determines once and caches which sign-in path is usable; 3 means the auth fallback module is used.
    public final synchronized int resolveAvailability() {
        // Only the first call does work. Status 0 from the availability check gives 4. A nonzero
        // status with no error resolution and a nonzero result for the fallback module gives 3.
        // Any other case gives 2. With 3, signIn and signOut pass true.
        if (cachedAvailability == 1) {
            Context applicationContext = getApplicationContext();
            ServiceAvailability availability = ServiceAvailability.getInstance();
            int status = availability.checkAvailability(applicationContext, 12451000);
            if (status == 0) {
                cachedAvailability = 4;
            } else if (availability.getErrorResolution(applicationContext, status, null) == null && DynamiteModule.a(applicationContext, "com.google.android.gms.auth.api.fallback") != 0) {
                cachedAvailability = 3;
            } else {
                cachedAvailability = 2;
            }
        }
        return cachedAvailability;
    }

    public Task signOut() {
        return PendingResultUtil.toVoidTask(SignInApiHelper.signOut(asGoogleApiClient(), getApplicationContext(), resolveAvailability() == 3));
    }
}
