// Local stand-in for com.google.firebase.firestore.ListenerRegistration (Firebase is not served by any registry).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
