// Local stand-in for com.google.firebase.firestore.DocumentSnapshot (Firebase is not served by any registry).
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document's locally read data; getDouble gives null for non-numbers, where Firestore throws.
 */
public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Double getDouble(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
