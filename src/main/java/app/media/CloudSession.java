package app.media;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

import app.res2.StringIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

/**
 * The referral ("share and earn") session. An install that came through a friend's invite holds the
 * friend's user id (AppPreferences refer user id, "not_referred" otherwise); start() records the
 * referral under the friend's cloud profile (Firestore app/c_v1/u/<friend>/rf/<session>) with the
 * reward once, then reports through the callback. The user's own invite link carries their id.
 */
public class CloudSession {
    public static final String NOT_REFERRED = "not_referred";

    public interface Callback {
        void onSuccess();
    }

    public Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The id of the user whose invite brought this install.
     */
    public String getSessionId(Context context) {
        return AppPreferences.getReferUserId(context);
    }

    private static boolean isReferred(String id) {
        return id != null && !id.isEmpty() && !NOT_REFERRED.equals(id);
    }

    private static boolean isRecorded(Context context) {
        return context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE).getBoolean("referral_recorded", false);
    }

    private static void setRecorded(Context context) {
        context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE).edit().putBoolean("referral_recorded", true).apply();
    }

    /**
     * A referral is waiting to be recorded.
     */
    public boolean isAvailable(Context context) {
        return isReferred(getSessionId(context)) && !isRecorded(context);
    }

    /**
     * The referral prompt (PromptManager.showConfirmDialog, for users not signed in) is for an
     * install that came through a friend's invite whose referral is not recorded yet: signing in
     * records it (AuthOnboardingActivity.initBilling).
     */
    public boolean canOfferReferral(Context context) {
        return isAvailable(context);
    }

    /**
     * Records the referral for the inviting user with the reward, once.
     */
    public void start(final Context context, String referrerId, String reward) {
        if (!isReferred(referrerId) || isRecorded(context)) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String session = user != null ? AppUtils.getUserId(context, user) : String.valueOf(AppPreferences.getAppSessionId(context));
        Map<String, Object> referral = new HashMap<>();
        referral.put("reward", reward);
        referral.put("created", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(referrerId)
                .collection("rf").document(session).set(referral, SetOptions.merge())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        setRecorded(context);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Retries a referral that was not recorded yet (called by the full sync).
     */
    public void refresh(Context context) {
        if (isAvailable(context)) {
            start(context, getSessionId(context), new RemoteConfigReader().getReferrerReward(context));
        }
    }

    public void syncSession(Context context) {
        refresh(context);
    }

    /**
     * A session notice waiting to be shown (PromptManager shows codes 2, 4 and 5), or -1 when
     * there is none.
     */
    public int getPendingStatus(Context context) {
        return context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE).getInt("pending_status", -1);
    }

    /**
     * The pending notice was taken: it is not offered again.
     */
    public void markStatusShown(Context context) {
        context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE).edit().remove("pending_status").apply();
    }

    /**
     * The signed-in user has family-sharing members stored.
     */
    public boolean hasFamilyInfo(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && AppPreferences.getFamilyMembers(context, AppUtils.getUserId(context, user)) != null;
    }

    /**
     * Shares the user's invite link through the share sheet.
     */
    public void shareInvite(Context context, String userId, boolean subjectOnly) {
        String uri = "https://app.languages.example/invite?ref=" + userId;
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(StringIds.app_share_msg));
            if (!subjectOnly) {
                share.putExtra(Intent.EXTRA_TEXT, uri);
            }
            context.startActivity(Intent.createChooser(share, context.getResources().getString(StringIds.app_share_msg)));
        } catch (Exception e) {
            // ignore
        }
    }
}
