// Local stand-in for com.google.firebase.auth.FirebaseUser (Firebase is not served by any registry):
// one account of the local store kept by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every task returned here is already complete and only touches the local account store; delete
 * always succeeds, where Firebase can demand a recent sign-in.
 */
public class FirebaseUser {
    private final String uid;
    private Map<String, Object> account;

    FirebaseUser(String uid, Map<String, Object> account) {
        this.uid = uid;
        this.account = account;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return Boolean.TRUE.equals(account.get("anonymous"));
    }

    public String getEmail() {
        Object v = account.get("email");
        return v == null ? null : String.valueOf(v);
    }

    public String getDisplayName() {
        Object v = account.get("displayName");
        return v == null ? null : String.valueOf(v);
    }

    public boolean isEmailVerified() {
        return Boolean.TRUE.equals(account.get("emailVerified"));
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(((Number) account.get("created")).longValue(),
                account.get("lastSignIn") instanceof Number ? ((Number) account.get("lastSignIn")).longValue() : 0);
    }

    /** An unsigned JWT-shaped token whose payload carries user_id, with the same claims as a map. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (FirebaseAuth.reload(uid) == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "The user account has been deleted."));
        // forceRefresh is ignored and each call builds a new token; Firebase reuses its cached
        // token unless it is expiring or a refresh is forced.
        Map<String, Object> claims = new LinkedHashMap<>();
        long now = System.currentTimeMillis() / 1000;
        claims.put("user_id", uid);
        claims.put("sub", uid);
        if (getEmail() != null) claims.put("email", getEmail());
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        String header = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}");
        String token = header + "." + encode(new JSONObject(claims).toString()) + ".";
        return Tasks.forResult(new GetTokenResult(token, claims));
    }

    public Task<Void> reload() {
        Map<String, Object> fresh = FirebaseAuth.reload(uid);
        if (fresh == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "The user account has been deleted."));
        account = fresh;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuth.remove(uid);
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getPhotoUri() != null) account.put("photoUrl", request.getPhotoUri().toString());
        FirebaseAuth.update(uid, account);
        return Tasks.forResult(null);
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }
}
