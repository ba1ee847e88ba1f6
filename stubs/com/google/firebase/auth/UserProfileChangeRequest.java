// Local stand-in for com.google.firebase.auth.UserProfileChangeRequest (Firebase is not served by any registry).
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Holds only a photo URI; Firebase's builder also sets a display name.
 */
public class UserProfileChangeRequest {
    private final Uri photoUri;

    private UserProfileChangeRequest(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public static class Builder {
        private Uri photoUri;

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(photoUri);
        }
    }
}
