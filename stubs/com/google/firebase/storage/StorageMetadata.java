// Local stand-in for com.google.firebase.storage.StorageMetadata (Firebase is not served by any registry).
package com.google.firebase.storage;

import java.io.File;

public class StorageMetadata {
    private final long time;

    StorageMetadata(File file) {
        this.time = file.lastModified();
    }

    /** The local file's modification time stands for the object's creation time. */
    public long getCreationTimeMillis() {
        return time;
    }
}
