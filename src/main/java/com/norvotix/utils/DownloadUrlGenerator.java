/*
 * Asks the downloadAndroidResources Firebase callable function for download URLs and reports one
 * combined error code after every sent request has been answered. Each request carries the path,
 * an expiry about 59 minutes ahead, the level key and a SHA-256 token built from them. The caller
 * makes all requestDownloadUrl calls first and sets the ErrorCodeListener last. requestCount and
 * responseCount decide when the listener fires. Levels above 1 need remoteEnabled.
 */
package com.norvotix.utils;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import app.billing.SubscriptionManager;

import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctions;

import ui.Logger;

public class DownloadUrlGenerator {
    /**
     * 0 while no error has been seen. It becomes -1 for a rejected level, or holds the last code
     * returned by the function, with each new write replacing the old one.
     */
    public int errorCode;

    public int requestCount;
    public int responseCount;

    public ErrorCodeListener listener;

    public boolean remoteEnabled;

    public interface ErrorCodeListener {
        void onErrorCode(int errorCode);
    }

    public interface UrlListener {
        void onUrlReady(String url);
    }

    /**
     * A false flag is replaced by the subscription status for the stored value. A true result is
     * then cleared if the current user is anonymous, and kept if nobody is signed in.
     */
    public DownloadUrlGenerator(Context context, boolean remoteEnabled) {
        this.requestCount = 0;
        this.responseCount = 0;
        this.errorCode = 0;

        if (!remoteEnabled) {
            SubscriptionManager manager = SubscriptionManager.getInstance(context);
            int lastPurchaseToken = AppUtils.getOrCreateStoredValue(context);
            remoteEnabled = manager.isCurrentStatusActive(lastPurchaseToken);
        }

        this.remoteEnabled = remoteEnabled;
        if (this.remoteEnabled && com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() != null) {
            this.remoteEnabled = !FirebaseAuth.getInstance().getCurrentUser().isAnonymous();
        }
    }

    // time now in UTC
    public final Long getUtcTime() {
        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(AppUtils.getCurrentTime());
        return calendar.getTimeInMillis();
    }

    public void requestDownloadUrl(String path, int key, UrlListener cb) {
        // the listener has to be set after all requests were made
        if (this.listener != null) throw new IllegalStateException("Listener should be set at end");

        // not valid request
        if (key > 1 && !remoteEnabled) {
            // A rejected call sends nothing and leaves requestCount unchanged, so the final
            // notification never waits for it.
            errorCode = -1;
            return;
        }

        requestCount++;

        Long timeNow = getUtcTime();
        FirebaseFunctions cloudFunctions = FirebaseFunctions.getInstance();

        Map<String, Object> data = new HashMap<>();

        // Example: a timeNow of 1,000,000 gives an expire of 1,000,000 + 3,540,000 = 4,540,000 ms.
        Long expire = timeNow + (1000 * 59 * 60); // expires after 59 minutes

        String token = buildToken(path, expire, key);

        data.put("path", path);
        data.put("expires", expire);
        data.put("token", token);
        data.put("level", key);

        cloudFunctions
            .getHttpsCallable("downloadAndroidResources")
            .call(data)
            .addOnCompleteListener((task) -> onUrlResponse(cb, path, expire, task));
    }

    public final String sha256(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] hash = digest.digest(data.getBytes());

            StringBuilder sb = new StringBuilder(hash.length);

            for (int i = 0; i < hash.length; ++i) {
                // Each byte becomes two lowercase hex digits, so 0x0A gives "0a" and -1 masked
                // with 0xFF gives "ff", for 64 characters in all. Any failure is logged and the
                // method returns null.
                String hex = Integer.toHexString(hash[i] & 0xFF);

                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                sb.append(hex);
            }

            return sb.toString();

        } catch (Exception e) {
            Logger.getInstance().log("UrlGeneratorHelper->getSha256:", e.getMessage() != null ? e.getMessage() : "NULL");
            return null;
        }
    }

    // token is a SHA-256 hash of: path + "-" + secret key + "-" + expire + "-" + level
    public final String buildToken(String path, Long expire, int key) {
        // Example: path "a.zip", expire 4540000 and key 2 hash the text "a.zip", then this string,
        // then "4540000-2".
        String apiKey = "-DOWNLOAD_RESOURCE_SECRET_PLACEHOLDER-";
        String token = path + apiKey + expire + "-" + key;

        token = this.sha256(token);
        return token;
    }

    public final void onUrlResponse(UrlListener cb, String path, Long expire, Task<HttpsCallableResult> task) {
        if (task.isSuccessful()) {
            // The reply is counted before parsing, so a malformed reply still completes its
            // request. A reply with downloadUrl calls cb; a reply with only code records that
            // code; a reply with neither is ignored.
            responseCount++;

            String jsonString = null;
            try {
                jsonString = Objects.requireNonNull(task.getResult().getData()).toString();

                JSONObject jsonResponse = new JSONObject(jsonString);

                if (jsonResponse.has("downloadUrl")) {
                    String downloadUrl = jsonResponse.getString("downloadUrl");
                    cb.onUrlReady(downloadUrl);
                }
                else if (jsonResponse.has("code")) {
                    this.errorCode = jsonResponse.getInt("code");
                }

            } catch (Exception e) {
                // malformed responses are ignored
            }

        } else {
            // A failed call also counts as answered, but it leaves errorCode unchanged and never
            // calls cb.
            responseCount++;

            Logger.getInstance().recordException(new Throwable("Exception generating download URL "
                    + "for path [" + path + "] "
                    + "with expire [" + expire + "]: "
                    + task.getException()));
        }

        // Fires on the last reply when setListener came earlier. If setListener came after all
        // replies, the listener already fired there.
        if (this.requestCount == this.responseCount && this.listener != null) {
            this.listener.onErrorCode(this.errorCode);
        }
    }

    public void setListener(ErrorCodeListener listener) {
        this.listener = listener;

        // If every request has been answered, including the case where none were sent, the
        // listener is called at once with the current errorCode.
        if (this.requestCount == this.responseCount) {
            listener.onErrorCode(this.errorCode);
        }
    }
}
