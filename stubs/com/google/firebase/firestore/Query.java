// Local stand-in for com.google.firebase.firestore.Query (Firebase is not served by any registry):
// filters the documents of one collection of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Filters one collection's locally stored documents by equality and greater-than, reading each
 * field name as a literal key where Firestore reads dotted names as paths.
 */
public class Query {
    final FirebaseFirestore db;
    final String path;
    final List<Object[]> filters;

    Query(FirebaseFirestore db, String path, List<Object[]> filters) {
        this.db = db;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(field, "==", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return with(field, ">", value);
    }

    public Task<QuerySnapshot> get() {
        // Built at once from local data, whereas Firestore's task completes later.
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(this, listener);
        synchronized (db) {
            db.listeners.add(r);
        }
        r.fire();
        return r;
    }

    private Query with(String field, String op, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, op, value});
        return new Query(db, path, f);
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> out = new ArrayList<>();
        for (String p : db.documentsIn(path)) {
            Map<String, Object> data = db.read(p);
            if (data != null && matches(data)) out.add(new DocumentSnapshot(new DocumentReference(db, p), data));
        }
        return new QuerySnapshot(out);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object v = data.get((String) f[0]);
            if ("==".equals(f[1])) {
                if (!(Objects.equals(v, f[2]) || (v instanceof Number && f[2] instanceof Number && compare(v, f[2]) == 0)))
                    return false;
            } else if (v == null || compare(v, f[2]) <= 0) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return -1;
    }

    static final class Registration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        boolean removed;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void fire() {
            FirebaseFirestore.MAIN.post(() -> {
                if (!removed) listener.onEvent(query.snapshot(), null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (query.db) {
                query.db.listeners.remove(this);
            }
        }
    }
}
