// Local stand-in for com.google.firebase.firestore.EventListener (Firebase is not served by any registry).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
