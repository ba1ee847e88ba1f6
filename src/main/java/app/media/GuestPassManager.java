/*
 * Manages guest passes for the signed-in Firebase user: it checks whether inviting is allowed,
 * keeps a local invite count in step with Firestore, and creates and shares new passes.
 * isVersionValid and canInvite combine values from RemoteConfigReader, the count cached in
 * AppPreferences and subscription access. refreshInviteCount updates that cached count from the
 * user's profile and reports it to an optional InviteCountListener held in a lazily created
 * ListenerHolder. createGuestPass writes a pass document and, only on success, hands its id to
 * shareInviteCode. Both Firestore paths do nothing when no user is signed in.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.res2.StringIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.google.firebase.auth.FirebaseUser;

import app.billing.SubscriptionManager;

public class GuestPassManager {

    public interface InviteCountListener {
        void onInviteCountChanged(int remainingFreeInvites);
    }

    public static class ListenerHolder {
        public InviteCountListener listener;
    }

    public ListenerHolder callbackHolder;

    public final ListenerHolder ensureCallback() {
        if (callbackHolder != null) {
            return callbackHolder;
        }
        callbackHolder = new ListenerHolder();
        return callbackHolder;
    }

    /**
     * Check whether guest invites are enabled and under limit
     */
    public boolean isVersionValid(Context context) {
        // True only when guest passes are enabled and the cached guest count is below the limit;
        // with a limit of 3, counts 0 to 2 pass and 3 fails.
        return new RemoteConfigReader().isGuestPassEnabled(context) &&
                AppPreferences.getGuestCount(context) < new RemoteConfigReader().getGuestPassLimit(context);
    }


    /**
     * Check whether user can create a guest pass
     */
    public boolean canInvite(Context context) {
        // Adds an active course access check through SubscriptionManager on top of isVersionValid;
        // because of the short-circuit &&, the second check runs only when the first is true.
        return isVersionValid(context) && SubscriptionManager.getInstance(context).hasActiveCourseAccess(AppUtils.getOrCreateStoredValue(context));
    }

    /**
     * Refresh the guest pass invites count stored for the signed-in user
     */
    public void refreshInviteCount(Context context) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            FirebaseFirestore.getInstance()
                    .collection("app")
                    .document("c_v1")
                    .collection("u")
                    .document(AppUtils.getUserId(context, user))
                    .get()
                    .addOnCompleteListener(task -> {
                        task.isSuccessful();
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists() && document.contains("profile")) {
                                // The profile field is read as a raw map. guest_pass_invited goes
                                // through String.valueOf before parseInt, so a Firestore Long such
                                // as 3L becomes "3" and then 3.
                                Map map = (Map) document.get("profile");
                                if (map != null && map.containsKey("guest_pass_invited")) {
                                    AppPreferences.setGuestCount(context, Integer.parseInt(String.valueOf(map.get("guest_pass_invited"))));
                                }
                            }
                        }

                        // The listener is called after every completed read, whether or not it
                        // succeeded, and always gets the cached count. That count stays unchanged
                        // when the read failed or the field was missing.
                        if (callbackHolder != null && callbackHolder.listener != null) {
                            callbackHolder.listener.onInviteCountChanged(AppPreferences.getGuestCount(context));
                        }
                    });
        }
    }

    /**
     * Set listener for count changes
     */
    public void setCallback(InviteCountListener listener) {
        this.ensureCallback().listener = listener;
    }

    /**
     * Create a guest pass and share it via external apps
     */
    public void createGuestPass(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Map<String, Object> guestPass = new HashMap<>();

        guestPass.put("uid", AppUtils.getUserId(context, user));
        guestPass.put("used", false);
        guestPass.put("created", FieldValue.serverTimestamp());

        // document().getId() only generates a fresh random id without writing anything; the same
        // id is then used both as the document key and as the shared code.
        String code = firestore.collection("g_p").document().getId();

        firestore.collection("g_p").document(code).set(guestPass).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Sharing starts only after the write succeeds, so a shared code always has a
                    // stored pass. user.getEmail() is passed as the name argument.
                    shareInviteCode(context, user.getEmail(), code);
                } else {
                    Log.w("GuestPassManager", "Guest pass write failed", task.getException());
                }
            }
        });
    }

    /**
     * Share the invite code using Android share sheet
     */
    public final void shareInviteCode(Context context, String name, String code) {
        String uri = "https://app.languages.example/guestpass?code=" + code;

        // Any exception while reading the strings or starting the chooser is caught below and
        // dropped, so a failed share gives no feedback.
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("text/plain");

            String subject = context.getResources().getString(StringIds.guest_pass_share_subject);
            // The name argument fills the guest_pass_share_message format, and the link carrying
            // the code follows on its own line.
            String msg = context.getResources().getString(StringIds.guest_pass_share_message, name) + "\n" + uri;

            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, msg);

            context.startActivity(Intent.createChooser(share, context.getResources().getString(StringIds.app_share_msg)));
        } catch (Exception e) {
            // ignore
        }
    }
}
