// Local stand-in for com.google.firebase.database.Query (Firebase is not served by any registry):
// orders and limits the children of one node of the local tree and serves value listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderChild;
    private Double startAt;
    private Double equalTo;
    private boolean byKey;
    private int limitFirst;
    private int limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.startAt = startAt;
        q.equalTo = equalTo;
        q.byKey = byKey;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * Ordering calls can be combined, with key order applied last; Firebase throws on a second
     * orderBy.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = child;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.byKey = true;
        return q;
    }

    public Query equalTo(double value) {
        Query q = copy();
        q.equalTo = value;
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.startAt = value;
        return q;
    }

    /**
     * A limit of zero or less means no limit, and first and last limits combine; Firebase throws
     * for both.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.MAIN.post(() -> listener.onDataChange(snapshot()));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(this, listener);
        synchronized (db) {
            db.listeners.add(r);
        }
        r.fire();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (db) {
            db.listeners.removeIf(r -> r.listener == listener && r.query.path.equals(path));
        }
    }

    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = db.read(path);
        if (value instanceof Map && (orderChild != null || byKey || startAt != null || equalTo != null || limitFirst > 0 || limitLast > 0)) {
            List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
            // Ties keep the map's iteration order; Firebase breaks them by key.
            if (orderChild != null) children.sort((a, b) -> Double.compare(order(a.getValue()), order(b.getValue())));
            if (byKey) children.sort(Map.Entry.comparingByKey());
            // Bounds only compare the child field as a number, anything else counting as negative
            // infinity; Firebase also orders strings and booleans.
            if (startAt != null) children.removeIf(e -> order(e.getValue()) < startAt);
            if (equalTo != null) children.removeIf(e -> order(e.getValue()) != equalTo);
            if (limitFirst > 0 && children.size() > limitFirst) children = children.subList(0, limitFirst);
            if (limitLast > 0 && children.size() > limitLast) children = children.subList(children.size() - limitLast, children.size());
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : children) out.put(e.getKey(), e.getValue());
            value = out.isEmpty() ? null : out;
        }
        return new DataSnapshot(key, value);
    }

    /** The ordering value of a child: its orderByChild field when numeric, else negative infinity. */
    private double order(Object child) {
        Object v = orderChild != null && child instanceof Map ? ((Map<?, ?>) child).get(orderChild) : null;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }

    static final class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void fire() {
            FirebaseDatabase.MAIN.post(() -> {
                boolean live;
                synchronized (query.db) {
                    live = query.db.listeners.contains(this);
                }
                if (live) listener.onDataChange(query.snapshot());
            });
        }
    }
}
