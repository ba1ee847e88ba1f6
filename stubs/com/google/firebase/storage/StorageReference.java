// Local stand-in for com.google.firebase.storage.StorageReference (Firebase is not served by any
// registry): one file under the local storage folder described in FirebaseStorage.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path.isEmpty() ? "" : path + "/") + pathString;
        return new StorageReference(storage, p.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    private File file() {
        return new File(storage.bucketDir(), path);
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + path, StorageException.ERROR_OBJECT_NOT_FOUND);
    }

    public Task<StorageMetadata> getMetadata() {
        File f = file();
        if (!f.isFile()) return Tasks.forException(notFound());
        return Tasks.forResult(new StorageMetadata(f));
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        if (!f.isFile()) return Tasks.forException(notFound());
        String base = System.getProperty("app.server.base");
        if (base != null && !base.isEmpty()) {
            return Tasks.forResult(Uri.parse(base.replaceAll("/+$", "") + "/firebasestorage.googleapis.com/v0/b/"
                    + storage.bucket + "/o/" + Uri.encode(path) + "?alt=media"));
        }
        return Tasks.forResult(Uri.fromFile(f));
    }

    /**
     * The copy runs at once and the task comes back already finished; a copy failure such as an
     * IOException reaches listeners as it is, whereas Firebase reports a failed transfer as a
     * StorageException.
     */
    public FileDownloadTask getFile(File destinationFile) {
        File f = file();
        try {
            if (!f.isFile()) throw notFound();
            File parent = destinationFile.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.copy(f.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot(f.length())));
        } catch (Exception e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    /**
     * The copy runs at once into the local folder and the task comes back already complete, while
     * Firebase uploads in the background with progress reports.
     */
    public UploadTask putFile(Uri uri) {
        File f = file();
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            f.getParentFile().mkdirs();
            try (InputStream in = "file".equals(uri.getScheme()) ? Files.newInputStream(new File(uri.getPath()).toPath())
                    : context.getContentResolver().openInputStream(uri)) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(f))));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(new StorageException(String.valueOf(e.getMessage()), StorageException.ERROR_UNKNOWN)));
        }
    }
}
