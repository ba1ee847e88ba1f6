// Local stand-in for com.google.firebase.database.MutableData (Firebase is not served by any registry).
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableData {
    private final MutableData parent;
    private final String key;
    private Object value;

    MutableData(Object value) {
        this(null, null, value);
    }

    private MutableData(MutableData parent, String key, Object value) {
        this.parent = parent;
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public MutableData child(String path) {
        MutableData node = this;
        for (String k : FirebaseDatabase.split(path))
            node = new MutableData(node, k, node.value instanceof Map ? ((Map<?, ?>) node.value).get(k) : null);
        return node;
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object newValue) {
        // The value is kept as given, while Firebase turns a bean into a map of its fields, so
        // child() here cannot see into a stored object.
        value = newValue;
        if (parent != null) {
            Map<String, Object> m = parent.value instanceof Map ? (Map<String, Object>) parent.value : new LinkedHashMap<>();
            if (newValue == null) m.remove(key);
            else m.put(key, newValue);
            parent.setValue(m);
        }
    }
}
