// Local stand-in for com.google.firebase.auth.AuthCredential (Firebase is not served by any registry):
// the provider id and the token the provider gave, which names the local account.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String id;

    AuthCredential(String provider, String id) {
        this.provider = provider;
        this.id = id;
    }

    public String getProvider() {
        return provider;
    }

    String getId() {
        return id;
    }
}
