// Local stand-in for Play Integrity (com.google.android.play:integrity), which no registry here serves.
// No Play Store can vouch for this app or device here, so every token request fails the way the real
// API fails on a device without the Play Store (IntegrityServiceException, error -2); a verdict is
// never produced and no integrity check can pass through it.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

public interface IntegrityManager {
    Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request);
}
