// Local stand-in for com.google.firebase.firestore.DocumentReference (Firebase is not served by any registry).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.LocalStore;

import java.util.Map;

/**
 * Handles one local document path; its tasks come back already finished, unlike Firestore's.
 */
public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, db.read(path)));
    }

    public Task<Void> set(Object data) {
        db.write(path, LocalStore.castMap(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        db.write(path, LocalStore.castMap(data), options.merge);
        return Tasks.forResult(null);
    }

    /**
     * Dotted keys stay literal here; Firestore's update reads them as field paths.
     */
    public Task<Void> update(Map<String, Object> data) {
        if (db.read(path) == null)
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        db.write(path, data, true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.delete(path);
        return Tasks.forResult(null);
    }
}
