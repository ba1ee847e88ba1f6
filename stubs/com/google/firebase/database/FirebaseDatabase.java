// Local stand-in for com.google.firebase.database.FirebaseDatabase (Firebase is not served by any
// registry). Each database URL is one JSON tree kept in memory and saved to database_<host>.json in
// the stand-ins' folder (LocalStore.cloudDir); reads, queries, value listeners, updates, server
// values (time, increment) and transactions are answered from that tree; the daily word service's
// database also answers its months (DailyWords).
package com.google.firebase.database;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.internal.LocalStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String storeName;
    private Map<String, Object> root;
    final List<Query.Registration> listeners = new ArrayList<>();

    private FirebaseDatabase(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        storeName = "database_" + (host == null ? "default" : host);
        root = LocalStore.load(storeName);
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(null);
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url == null ? "" : url;
        FirebaseDatabase db = instances.get(key);
        if (db == null) {
            db = new FirebaseDatabase(url);
            instances.put(key, db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /**
     * The path is not checked for the characters Firebase rejects in keys: ., #, $, [ and ].
     */
    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // ---- local tree ----

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String k : path) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        // the daily word service answers the months nothing was written to
        if (node == null && storeName.equals(DailyWords.STORE)) return DailyWords.month(path);
        return LocalStore.copy(node);
    }

    /** Writes each (relative path, value) pair under base at once, then tells the listeners. */
    void write(List<String> base, Map<String, Object> updates) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                List<String> path = new ArrayList<>(base);
                path.addAll(split(e.getKey()));
                put(path, e.getValue());
            }
            LocalStore.save(storeName, root);
        }
        // Every listener at, above or below base fires even when its data did not change; Firebase
        // raises value events only for real changes.
        changed(base);
    }

    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof Map ? LocalStore.castMap(resolve(read(path), value)) : new LinkedHashMap<>();
            return;
        }
        Map<String, Object> node = root;
        for (String k : path.subList(0, path.size() - 1)) {
            Object next = node.get(k);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(k, next);
            }
            node = LocalStore.castMap(next);
        }
        String last = path.get(path.size() - 1);
        Object v = resolve(node.get(last), value);
        if (v == null || (v instanceof Map && ((Map<?, ?>) v).isEmpty())) node.remove(last);
        else node.put(last, v);
    }

    /** Replaces server values: the time, or the old value plus an increment. */
    private static Object resolve(Object old, Object value) {
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            Object sv = m.get(".sv");
            if ("timestamp".equals(sv)) return System.currentTimeMillis();
            if (sv instanceof Map && ((Map<?, ?>) sv).get("increment") instanceof Number) {
                Number inc = (Number) ((Map<?, ?>) sv).get("increment");
                Number base = old instanceof Number ? (Number) old : 0L;
                if (inc instanceof Double || base instanceof Double) return base.doubleValue() + inc.doubleValue();
                return base.longValue() + inc.longValue();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object oldChild = old instanceof Map ? ((Map<?, ?>) old).get(String.valueOf(e.getKey())) : null;
                Object v = resolve(oldChild, e.getValue());
                if (v != null) out.put(String.valueOf(e.getKey()), v);
            }
            return out;
        }
        return LocalStore.copy(value);
    }

    private void changed(List<String> path) {
        List<Query.Registration> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Query.Registration r : copy) {
            List<String> l = r.query.path;
            int n = Math.min(l.size(), path.size());
            if (l.subList(0, n).equals(path.subList(0, n))) r.fire();
        }
    }
}
