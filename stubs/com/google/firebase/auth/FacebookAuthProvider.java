// Local stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase is not served by any registry).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
