// Local stand-in for com.google.firebase.auth.AdditionalUserInfo (Firebase is not served by any registry).
package com.google.firebase.auth;

import java.util.Map;

/**
 * A class here, while the library declares AdditionalUserInfo as an interface.
 */
public class AdditionalUserInfo {
    private final boolean newUser;
    private final String providerId;
    private final Map<String, Object> profile;

    AdditionalUserInfo(boolean newUser, String providerId, Map<String, Object> profile) {
        this.newUser = newUser;
        this.providerId = providerId;
        this.profile = profile;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public String getProviderId() {
        return providerId;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }
}
