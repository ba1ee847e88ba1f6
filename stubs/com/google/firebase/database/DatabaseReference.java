// Local stand-in for com.google.firebase.database.DatabaseReference (Firebase is not served by any registry).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(db, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        db.write(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * The handler runs once and onComplete always gets a null error; Firebase reruns doTransaction
     * when the stored value has changed meanwhile.
     */
    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.MAIN.post(() -> {
            MutableData data = new MutableData(db.read(path));
            Transaction.Result result = handler.doTransaction(data);
            if (result.success) setValue(data.getValue());
            handler.onComplete(null, result.success, snapshot());
        });
    }
}
