// Local stand-in for com.google.firebase.auth.AuthResult (Firebase is not served by any registry).
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo info;

    AuthResult(FirebaseUser user, AdditionalUserInfo info) {
        this.user = user;
        this.info = info;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return info;
    }
}
