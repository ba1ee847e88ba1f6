// Local stand-in for com.google.firebase.functions.FirebaseFunctionsException (Firebase is not served by any registry).
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    public enum Code { FAILED_PRECONDITION }

    private final Code code;

    FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }
}
