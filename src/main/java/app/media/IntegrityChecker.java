/*
 * Runs a Play Integrity check and stores a readable result string through AppPreferences. The
 * constructor starts the first request unless a result is stored and the completed flag is set.
 * requestToken sends a random nonce to IntegrityManager. onTokenComplete posts the token and
 * package name through IntegrityRequest on the shared Volley queue. verifyVerdict compares the
 * returned package, nonce and device verdict with what was sent. Errors go to reportError; one
 * Play error code is retried after a growing delay. Every step first checks that the weakly held
 * Context still exists.
 */
package app.media;

import network.RequestManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import ui.Logger;

public class IntegrityChecker {
    public final WeakReference<Context> contextRef;
    /**
     * Retries come on top of the first call at tryCount 0, so up to seven further requests can
     * follow.
     */
    public final int maxRetries = 7;

    public IntegrityChecker(Context context) {
        if (context != null) {
            contextRef = new WeakReference<>(context);
            String result = AppPreferences.getIntegrityCheckResult(contextRef.get());

            // isEmpty is called directly on the stored result, so it must be non-null. A check
            // runs when the stored result is empty or the completed flag is unset.
            if (result.isEmpty() || !AppPreferences.isIntegrityCheckCompleted(context)) {
                requestToken(0);
            }
        } else contextRef = null;
    }

    /**
     * Fills 32 random bytes and passes them through a UTF-8 String and back, so the returned array
     * need not be 32 bytes long, because decoding replaces invalid sequences.
     */
    public final byte[] generateNonce() {
        try {
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            return new String(nonce, StandardCharsets.UTF_8).getBytes();
        } catch (Exception e) {
            return null;
        }
    }

    public final void requestToken(int tryCount) {
        if (contextRef != null && contextRef.get() != null) {
            byte[] nonce = generateNonce();

            if (nonce != null && nonce.length > 0) {
                // The nonce is encoded as URL-safe, unpadded, single-line Base64; the same string
                // is kept to compare with the verdict later.
                String encodedNonce = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                IntegrityManager integrityManager = IntegrityManagerFactory.create(contextRef.get());

                // The lambda captures the encoded nonce and the attempt count, so the completion
                // handler can check the verdict and schedule retries.
                integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(encodedNonce).build())
                        .addOnCompleteListener(task -> onTokenComplete(encodedNonce, tryCount, task));
            }
        }
    }

    public final void onTokenComplete(String nonce, int tryCount, Task<IntegrityTokenResponse> task) {
        if (contextRef != null && contextRef.get() != null) {
            if (task.isSuccessful()) {
                try {
                    // The flag is set as soon as a token arrives, before any verdict returns. A
                    // later construction skips the check only if a non-empty result is also
                    // stored.
                    AppPreferences.setIntegrityCheckCompleted(contextRef.get());

                    String token = task.getResult().token();
                    String package_name = contextRef.get().getApplicationContext().getPackageName();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("packageName", package_name);
                    jsonObject.put("token", token);

                    // Method 1 is Volley's POST. The response string goes to forwardVerdict
                    // together with this package name and the nonce.
                    IntegrityRequest request = new IntegrityRequest(this, 1,
                            "https://verdict-service.example",
                            response -> forwardVerdict(package_name, nonce, (String) response),
                            error -> onRequestError(error), jsonObject);

                    RequestManager.getQueue(contextRef.get()).add(request);

                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        reportError(e.getMessage());
                    }
                }
            } else if (task.isComplete()) {
                try {
                    if (task.getException() != null && task.getException().getMessage() != null) {
                        if (task.getException() instanceof IntegrityServiceException) {
                            int errorCode = ((IntegrityServiceException) task.getException()).getErrorCode();

                            // For the listed codes no failure text is written, so any earlier
                            // stored result stays; any other code overwrites it.
                            if (errorCode != -3 &&
                                    errorCode != -8 &&
                                    errorCode != -10 &&
                                    errorCode != -11 &&
                                    errorCode != -100) {

                                AppPreferences.setIntegrityCheckResult(contextRef.get(), "Verification-Failed { " + task.getException().getMessage() + " }");
                            }

                            // Error -8 is retried with a growing delay
                            if (errorCode == -8 && tryCount < maxRetries) {
                                // The delay grows by 5 s per attempt: tryCount 0 waits 5,000 ms
                                // and tryCount 6 waits 35,000 ms. Handler() posts to the current
                                // thread's Looper.
                                new Handler().postDelayed(new RetryTask(this, tryCount), ((tryCount + 1) * 5000));
                            }
                        } else {
                            // Exceptions that are not IntegrityServiceException are only recorded;
                            // nothing is stored.
                            reportError(task.getException().getMessage());
                            return;
                        }

                        if (AppUtils.isMoldovaEnabled(contextRef.get())) {
                            String message = task.getException().getMessage();
                        }
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        reportError(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Reorders its arguments into verifyVerdict's order, with the response first.
     */
    public final void forwardVerdict(String package_name, String nonce, String token) {
        verifyVerdict(token, package_name, nonce);
    }

    public final void onRequestError(VolleyError response) {
        if (response != null && response.getMessage() != null) {
            reportError(response.getMessage());
        }
    }

    /**
     * The app part passes when requestPackageName equals ours and the returned nonce contains the
     * one sent; missing fields default to the text "null". The device part passes when
     * deviceRecognitionVerdict contains the strong label below Android 13, or the device label on
     * 13 and later. The two parts are joined with " , ". For example: "App-Verification-Passed ,
     * Device-Integrity:Looks good!".
     */
    public final void verifyVerdict(String response, String package_name, String past_nonce) {
        if (contextRef != null && contextRef.get() != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getJSONObject throws when either section is missing, and the catch below reports
                // it without storing a result.
                JSONObject requestObject = jsonObject.getJSONObject("requestDetails");
                JSONObject deviceObject = jsonObject.getJSONObject("deviceIntegrity");

                String getPackageInfo = requestObject.optString("requestPackageName", "null");
                String getPastNonce = requestObject.optString("nonce", "null");

                String appResponse;

                if (getPackageInfo.equals(package_name) && getPastNonce.contains(past_nonce)) {
                    appResponse = "App-Verification-Passed";
                } else {
                    appResponse = "NULL";
                }

                String getDeviceIntegrity = deviceObject.optString("deviceRecognitionVerdict", "null");
                String verdictResult = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "MEETS_STRONG_INTEGRITY" : "MEETS_DEVICE_INTEGRITY";
                String resultDevice;

                if (getDeviceIntegrity.contains(verdictResult)) {
                    resultDevice = "Device-Integrity:Looks good!";
                } else {
                    resultDevice = "Device-Integrity:Looks bad";
                }

                resultDevice = appResponse + " , " + resultDevice;

                AppPreferences.setIntegrityCheckResult(contextRef.get(), resultDevice);
                if (AppUtils.isMoldovaEnabled(contextRef.get())) {
                    String moldova_security_response = resultDevice;
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    reportError(e.getMessage());
                }
            }
        }
    }

    /**
     * Records the text as a Throwable prefixed with "IntegrityCheck-Exception:"; any failure while
     * recording is ignored.
     */
    public final void reportError(String error) {
        if (contextRef != null && contextRef.get() != null) {
            try {
                Logger.getInstance().recordException(new Throwable("IntegrityCheck-Exception:" + error));
                if (AppUtils.isMoldovaEnabled(contextRef.get())) {
                    String moldova_error_response = error;
                }
            } catch (Exception e) {}
        }
    }

    public static void retry(IntegrityChecker integrityChecker, int tryCount) {
        integrityChecker.requestToken(tryCount);
    }

    /**
     * Keeps a strong reference to the checker until it runs, then requests the next attempt with
     * tryCount + 1.
     */
    private static class RetryTask implements Runnable {
        private final IntegrityChecker integrityChecker;
        private final int tryCount;

        private RetryTask(IntegrityChecker integrityChecker, int tryCount) {
            this.tryCount = tryCount;
            this.integrityChecker = integrityChecker;
        }

        @Override
        public void run() {
            IntegrityChecker.retry(integrityChecker, tryCount + 1);
        }
    }
}
