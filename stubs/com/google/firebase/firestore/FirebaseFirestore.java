// Local stand-in for com.google.firebase.firestore.FirebaseFirestore (Firebase is not served by any
// registry). Documents are kept in memory by path ("app/c_v1/u/<id>") and saved to firestore.json in
// the stand-ins' folder (LocalStore.cloudDir); reads, queries and snapshot listeners answer from it.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.firebase.internal.LocalStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps documents in memory by path, saves all after each write or delete, then tells listeners on
 * that document's collection.
 */
public class FirebaseFirestore {
    private static final String STORE = "firestore";
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    final List<Query.Registration> listeners = new ArrayList<>();

    private FirebaseFirestore() {
        for (Map.Entry<String, Object> e : LocalStore.load(STORE).entrySet())
            docs.put(e.getKey(), LocalStore.castMap(e.getValue()));
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- local store ----

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> d = docs.get(path);
        return d == null ? null : LocalStore.castMap(LocalStore.copy(d));
    }

    /** The documents directly inside the collection at this path, in insertion order. */
    synchronized List<String> documentsIn(String collectionPath) {
        List<String> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        // Documents come in insertion order, while Firestore orders query results by document id.
        for (String p : docs.keySet())
            if (p.startsWith(prefix) && p.indexOf('/', prefix.length()) < 0) out.add(p);
        return out;
    }

    void write(String path, Map<String, Object> data, boolean merge) {
        synchronized (this) {
            Map<String, Object> target = merge && docs.containsKey(path) ? docs.get(path) : new LinkedHashMap<>();
            apply(target, data);
            docs.put(path, target);
            save();
        }
        changed(path);
    }

    void delete(String path) {
        synchronized (this) {
            docs.remove(path);
            save();
        }
        changed(path);
    }

    private void save() {
        LocalStore.save(STORE, new LinkedHashMap<>(docs));
    }

    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v == FieldValue.DELETE) {
                target.remove(e.getKey());
            } else if (v == FieldValue.SERVER_TIMESTAMP) {
                // The device's clock is used here, where Firestore fills in the server's time.
                target.put(e.getKey(), Timestamp.now());
            } else if (v instanceof Map && target.get(e.getKey()) instanceof Map) {
                apply((Map<String, Object>) target.get(e.getKey()), (Map<String, Object>) v);
            } else if (v instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                apply(m, (Map<String, Object>) v);
                target.put(e.getKey(), m);
            } else if (v instanceof Date) {
                target.put(e.getKey(), new Timestamp((Date) v));
            } else {
                target.put(e.getKey(), LocalStore.copy(v));
            }
        }
    }

    private void changed(String docPath) {
        List<Query.Registration> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        String collection = docPath.substring(0, Math.max(0, docPath.lastIndexOf('/')));
        // Listeners fire on every write to their collection, even when their results stay the
        // same, unlike Firestore.
        for (Query.Registration r : copy)
            if (r.query.path.equals(collection)) r.fire();
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
}
