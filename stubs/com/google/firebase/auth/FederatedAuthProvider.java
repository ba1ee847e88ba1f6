// Local stand-in for com.google.firebase.auth.FederatedAuthProvider (Firebase is not served by any registry).
package com.google.firebase.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FederatedAuthProvider {
    final Map<String, Object> parameters = new LinkedHashMap<>();

    public abstract String getProviderId();
}
