/*
 * Reads the Play Install Referrer once per signed-in user and, when it contains gclid, fbclid or
 * ttclid, saves its details to that user's Firestore tracking document. fetchInstallReferrer skips
 * a user already recorded in AppPreferences, opens an InstallReferrerClient connection and passes
 * the details to sendReferrer. sendReferrer builds the data, merges in the pairs from parseQuery
 * and writes the result under the package name. When no marker is present the user id is stored as
 * tracked at once; otherwise it is stored only after a successful write, so a failed write is
 * retried on a later call.
 */
package app.media;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.auth.FirebaseUser;

public class ReferrerTracker {

    /**
     * Fetches Install Referrer and saves it to Firestore
     */
    public void fetchInstallReferrer(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        String userID = AppUtils.getUserId(context, user);
        if (userID == null) return;

        String lastTrackedUserId = AppPreferences.getLastTrackedUserId(context);

        // Ids are compared ignoring case, so a stored id with different capitalization still
        // counts as already tracked.
        if (lastTrackedUserId != null && lastTrackedUserId.equalsIgnoreCase(userID)) {
            return;
        }

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            response.getInstallReferrer();
                            sendReferrer(context, userID, response);
                        } catch (RemoteException e) {
                            // fail silently
                        }
                    }
                } finally {
                    // endConnection runs in finally, so the connection is closed for every
                    // response code and also after a RemoteException.
                    referrerClient.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public final Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        // Collects key=value pairs split on '&'. For example, "utm_source=x&gclid=abc" yields
        // {utm_source=x, gclid=abc}. A segment without '=' is skipped, "k=" gives an empty value,
        // a repeated key keeps its last value, and nothing is URL-decoded.
        Pattern pattern = Pattern.compile("([^&=]+)=([^&]*)");
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            map.put(key, value);
        }
        return map;
    }

    public final void sendReferrer(Context context, final String userID, ReferrerDetails response) {
        if (context == null || userID == null || response == null) return;

        String referrer = response.getInstallReferrer();

        // This is a plain substring test on the whole referrer string, so a marker name anywhere
        // in it qualifies.
        if (referrer == null || !(referrer.contains("gclid") || referrer.contains("fbclid") || referrer.contains("ttclid"))) {
            AppPreferences.setLastTrackedUserId(context, userID);
            return;
        }

        AppPreferences.setOnboardingAdParam(context, true);
        final Map<String, Object> document = new HashMap<>();
        Map<String, Object> referrerData = new HashMap<>();
        referrerData.put("referrer_click_timestamp_seconds", response.getReferrerClickTimestampSeconds());
        referrerData.put("install_begin_timestamp_seconds", response.getInstallBeginTimestampSeconds());
        referrerData.put("google_play_instant", response.getGooglePlayInstantParam());
        referrerData.put("referrer_click_timestamp_server_seconds", response.getReferrerClickTimestampServerSeconds());
        referrerData.put("install_begin_timestamp_server_seconds", response.getInstallBeginTimestampServerSeconds());
        referrerData.put("install_version", response.getInstallVersion());

        Map<String, String> params = parseQuery(referrer);
        if (!params.isEmpty()) {
            // Query keys are added after the fixed fields, so a parameter with the same name as
            // one of them replaces it.
            referrerData.putAll(params);
        }

        // The data is keyed by package name and written with SetOptions.merge, so entries for
        // other package names in the same document are kept.
        document.put(context.getPackageName(), referrerData);

        if (context instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) context).logInstallReferrer(referrerData);
        }

        FirebaseFirestore.getInstance()
                .collection("tracking")
                .document(userID)
                .set(document, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        AppPreferences.setLastTrackedUserId(context, userID);
                    }
                });
    }
}
