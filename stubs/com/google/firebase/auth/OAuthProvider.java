// Local stand-in for com.google.firebase.auth.OAuthProvider (Firebase is not served by any registry).
package com.google.firebase.auth;

import java.util.List;

public class OAuthProvider extends FederatedAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final OAuthProvider provider;

        Builder(String providerId) {
            provider = new OAuthProvider(providerId);
        }

        public Builder addCustomParameter(String key, String value) {
            provider.parameters.put(key, value);
            return this;
        }

        public Builder setScopes(List<String> scopes) {
            // Scopes are kept space-joined as custom parameter "scopes", unlike Firebase, which
            // keeps scopes apart from custom parameters.
            provider.parameters.put("scopes", String.join(" ", scopes));
            return this;
        }

        public OAuthProvider build() {
            return provider;
        }
    }
}
