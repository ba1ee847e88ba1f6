// Stand-in for the Facebook SDK (com.facebook.android:facebook-login): its error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
