// Local stand-in for com.google.firebase.firestore.FieldValue (Firebase is not served by any registry):
// markers the local store replaces on write (the server time) or removes (delete).
package com.google.firebase.firestore;

public abstract class FieldValue {
    static final FieldValue DELETE = new FieldValue() {
    };
    static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
    };

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
