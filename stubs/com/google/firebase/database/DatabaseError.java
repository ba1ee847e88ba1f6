// Local stand-in for com.google.firebase.database.DatabaseError (Firebase is not served by any registry).
// The local tree never cancels a read, so none is made; the type is what listeners are handed.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return "";
    }
}
