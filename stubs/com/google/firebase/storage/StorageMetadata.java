// Local stand-in for com.google.firebase.storage.StorageMetadata (Firebase is not served by any registry).
package com.google.firebase.storage;

import java.io.File;

public class StorageMetadata {
    private final long time;
    private final long size;

    StorageMetadata(File file) {
        this.time = file.lastModified();
        this.size = file.length();
    }

    /** The local file's modification time stands for the object's creation time. */
    public long getCreationTimeMillis() {
        return time;
    }
}
