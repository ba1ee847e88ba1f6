/*
 * Obtains a Play Integrity token for a fresh random nonce, posts it with the package name to a
 * verdict service through Volley, and stores a pass or failure string in AppPreferences.
 * Construction starts the chain. requestToken asks the integrity manager for a token.
 * onIntegrityTokenComplete then either sends the token or handles the failure, retrying for one
 * error code, and the server reply goes through onServerResponse to verifyVerdict, which matches
 * the echoed package name and nonce. The context is held weakly, and each step that needs it
 * returns quietly once it has been collected.
 */
package app.misc;

import network.RequestManager;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

public class IntegrityChecker
{
    // Maximum number of retries
    public final int maxRetries = 7;
    /**
     * Held weakly so this checker does not keep a context alive across the asynchronous token and
     * network calls. It is null when the checker is constructed with a null context, and then
     * nothing is ever requested.
     */
    public final WeakReference<Context> contextRef;

    public IntegrityChecker(Context context)
    {
        if (context != null)
        {
            contextRef = new WeakReference<Context>(context);
            // A token is requested when no result is stored yet or the completed flag is unset.
            // The flag is set only when a token arrives, before the server answers, so a run whose
            // server step failed leaves the result empty and is tried again on the next
            // construction.
            if (AppPreferences.getIntegrityCheckResult(contextRef.get()).isEmpty() || !AppPreferences.isIntegrityCheckCompleted(context))
            {
                requestToken(0);
            }
        }
        else
        {
            contextRef = null;
        }
    }

    public final void requestToken(int retryCount)
    {
        if (contextRef == null || contextRef.get() == null)
            return;

        byte[] nonce = randomNonce();
        // randomNonce returns null only when it caught an exception, and then no request is made.
        if (nonce == null || nonce.length <= 0)
            return;

        // URL-safe Base64 without wrapping or padding. The listener captures this same string so
        // that verifyVerdict can look for it in the nonce the verdict echoes back.
        String nonceBase64 = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        IntegrityManagerFactory.create(contextRef.get())
                .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonceBase64).build())
                .addOnCompleteListener(task -> onIntegrityTokenComplete(nonceBase64, retryCount, task));
    }

    // Random bytes for the request nonce
    public final byte[] randomNonce()
    {
        try
        {
            byte[] sourceBytes = new byte[32];
            new SecureRandom().nextBytes(sourceBytes);
            String encodedString = new String(sourceBytes, StandardCharsets.UTF_8);
            return encodedString.getBytes();
        }
        catch (Exception ignore)
        {
            return null;
        }
    }

    //Process the server response to jude if the integrity is correct or not.
    public final void onServerResponse(String packageName, String noune, String verdictResponse)
    {
        verifyVerdict(verdictResponse, packageName, noune);
    }

    //If the token is failed to send to the server.
    public final void onServerError(VolleyError e)
    {
        // Errors whose message is null are dropped without a report.
        if (e != null && e.getMessage() != null)
            reportError(e.getMessage());
    }

    //This actio will be taken when you got an integrity token from Google to read it and
    // then save it to server for judging.
    public final void onIntegrityTokenComplete(String nonce, int retryCount, Task<IntegrityTokenResponse> task)
    {
        if (contextRef == null || contextRef.get() == null)
            return;

        if (task.isSuccessful())
        {
            try
            {
                AppPreferences.setIntegrityCheckCompleted(contextRef.get());
                String integrityToken = task.getResult().token();
                String packageName = contextRef.get().getApplicationContext().getPackageName();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("packageName", packageName);
                jsonObj.put("token", integrityToken);

                // Method 1 is Volley's POST, and IntegrityRequest supplies the JSON body and
                // header. The lambdas capture packageName and nonce so the reply can be compared
                // with what was sent.
                IntegrityRequest req = new IntegrityRequest(this, 1, "https://verdict-service.example", response -> onServerResponse(packageName, nonce, response), error -> onServerError(error), jsonObj);
                RequestManager.getQueue(contextRef.get()).add(req);
            }
            catch (Exception e)
            {
                if (e.getMessage() != null)
                    reportError(e.getMessage());
            }
        }
        else
        {
            if (task.isComplete())
            {
                try
                {
                    // An exception with a null message is ignored entirely, and that includes the
                    // retry below.
                    if (task.getException() != null && task.getException().getMessage() != null)
                    {
                        if (task.getException() instanceof IntegrityServiceException)
                        {
                            IntegrityServiceException integrityException = ((IntegrityServiceException) task.getException());
                            // Error -8 also schedules requestToken(retryCount + 1) after
                            // (retryCount + 1) * 5000 ms. That is 5 s before the first retry and
                            // 35 s before the seventh, with none once retryCount reaches
                            // maxRetries (7). The Handler posts to the looper of the thread
                            // running this listener.
                            int errorCode = integrityException.getErrorCode();

                            // For the five listed codes the stored result is left as it was. Any
                            // other code overwrites it with a Verification-Failed string carrying
                            // the exception message.
                            if (errorCode != -3 && errorCode != -8 && errorCode != -10 && errorCode != -11 && errorCode != -100)
                            {
                                AppPreferences.setIntegrityCheckResult(contextRef.get(), "Verification-Failed { " + task.getException().getMessage() + " }");
                            }

                            // Retry with a growing delay on error -8
                            if (errorCode == -8 && retryCount < maxRetries)
                            {
                                //noinspection deprecation
                                new Handler().postDelayed(() -> requestToken(retryCount + 1), (retryCount + 1) * 5000L);
                            }
                            if (AppUtils.isDebugMode(contextRef.get()))
                            {
                                new StringBuilder().append("API_Exception=").append(task.getException().getMessage());
                            }
                        }
                        else
                        {
                            // Exceptions of other types are only reported: nothing is stored and
                            // no retry is scheduled.
                            reportError(task.getException().getMessage());
                        }
                    }
                }
                catch (Exception e)
                {
                    if (e.getMessage() != null)
                        reportError(e.getMessage());
                }
            }
        }
    }

    //Read the verdict and then make the comparison between the real one with what the server recieved.
    public final void verifyVerdict(String verdictResponse, String packageName, String noune)
    {
        if (contextRef != null && contextRef.get() != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(verdictResponse);
                // A reply without requestDetails throws here, so no result is stored and the error
                // goes to reportError.
                JSONObject requestDetailsObj = jsonObj.getJSONObject("requestDetails");
                String request_packageName = requestDetailsObj.optString("requestPackageName", "null");
                String nonce = requestDetailsObj.optString("nonce", "null");
                String verifyResult;
                // Passing needs an exactly equal package name and an echoed nonce that contains
                // the sent one; the verdict labels are only copied into the failure text. Building
                // that text needs the appIntegrity, deviceIntegrity and accountDetails objects,
                // and a missing one throws before anything is stored.
                if (!request_packageName.equals(packageName) || !nonce.contains(noune))
                    verifyResult = "Verification-Failed {App-Recognition:" + jsonObj.getJSONObject("appIntegrity").optString("appRecognitionVerdict", "null") + ", Device-Integrity:" + jsonObj.getJSONObject("deviceIntegrity").optString("deviceRecognitionVerdict", "null") + ", App-Licensed:" + jsonObj.getJSONObject("accountDetails").optString("appLicensingVerdict") + "}";
                else
                    verifyResult = "Verification-Passed";

                // Overwrites any earlier result, including one written by the failure path of
                // onIntegrityTokenComplete.
                AppPreferences.setIntegrityCheckResult(contextRef.get(), verifyResult);

                if (AppUtils.isDebugMode(contextRef.get()))
                    new StringBuilder().append("Result=").append(verifyResult);
            }
            catch (Exception e)
            {
                if (e.getMessage() != null)
                    reportError(e.getMessage());
            }
        }
    }

    public final void reportError(String msg)
    {
        // Reports are dropped once the context is gone, and any exception from logging is
        // swallowed so error handling never throws back into a listener.
        if (contextRef == null || contextRef.get() == null) return;

        try
        {
            ui.Logger.getInstance().recordException(new Throwable("IntegrityCheck-Exception:" + msg));

            if (AppUtils.isDebugMode(contextRef.get()))
                new StringBuilder().append("IntegrityCheck-Exception:").append(msg);
        }
        catch (Exception ignore) {}
    }
}
