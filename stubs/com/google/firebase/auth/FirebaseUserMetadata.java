// Local stand-in for com.google.firebase.auth.FirebaseUserMetadata (Firebase is not served by any registry).
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creation;
    private final long lastSignIn;

    FirebaseUserMetadata(long creation, long lastSignIn) {
        this.creation = creation;
        this.lastSignIn = lastSignIn;
    }

    public long getCreationTimestamp() {
        return creation;
    }
}
