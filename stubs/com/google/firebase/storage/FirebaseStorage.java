// Local stand-in for com.google.firebase.storage.FirebaseStorage (Firebase is not served by any registry).
//
// Files are served from and stored into a local folder, one sub-folder per bucket:
//   <root>/<bucket>/<object path>     e.g. <root>/app-resources.example/inAppNotifications/android/16.json
// The root is named by the Java system property "firebase.storage.dir" (for example
// -Dfirebase.storage.dir=/path/to/storage in the test or start command); when it is not set, the root
// is <app files>/firebase-storage. Download URLs are file: URLs of those files, or, when the system
// property app.server.base names the local server (stubs/localserver), http URLs it serves them at.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    public static final String ROOT_PROPERTY = "firebase.storage.dir";

    final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance(String url) {
        String host = Uri.parse(url).getHost();
        return new FirebaseStorage(host == null || host.isEmpty() ? "default" : host);
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public File bucketDir() {
        String root = System.getProperty(ROOT_PROPERTY);
        File base;
        if (root != null && !root.isEmpty()) {
            base = new File(root);
        } else {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            base = new File(context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir")), "firebase-storage");
        }
        return new File(base, bucket);
    }
}
