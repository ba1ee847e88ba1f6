// Local stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase is not served by any registry).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
