// Local stand-in for Play Integrity (com.google.android.play:integrity), which no registry here serves.
// No Play Store can vouch for this app or device here, so every token request fails the way the real
// API fails on a device without the Play Store (IntegrityServiceException, error -2); a verdict is
// never produced and no integrity check can pass through it.
package com.google.android.play.core.integrity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class IntegrityServiceException extends ApiException {
    /** IntegrityErrorCode.PLAY_STORE_NOT_FOUND: no official Play Store app on the device. */
    static final int PLAY_STORE_NOT_FOUND = -2;

    IntegrityServiceException(int errorCode, Throwable cause) {
        super(new Status(errorCode, "Integrity API error (" + errorCode
                + "): No Play Store app is found on device or not official version is installed."));
        if (cause != null) initCause(cause);
    }

    public int getErrorCode() {
        return getStatusCode();
    }
}
