// Local stand-in for ML Kit on-device translation (com.google.mlkit:translate, served only by Google's
// own repository, not by any registry here). The language list is the real one; a translation model
// can never be had on this machine, so downloadModelIfNeeded fails with MlKitException UNAVAILABLE,
// as the real client does when it cannot fetch the model, and translate fails the same way.
package com.google.mlkit.common;

public class MlKitException extends Exception {
    public static final int UNAVAILABLE = 14;

    public MlKitException(String message, int code) {
        super(message);
    }
}
