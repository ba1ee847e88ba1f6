/*
 * Single enum-backed map that parks URI lists under random UUID keys; takePendingList removes and
 * returns the list, so each id works once and yields null afterwards.
 */
package app.attrs;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum PendingListStore {
    INSTANCE;

    public final Map<String, List<Uri>> pendingLists = new HashMap<>();

    public String putPendingList(List<Uri> imageUri) {
        String id = UUID.randomUUID().toString();
        pendingLists.put(id, imageUri);
        return id;
    }

    public List<Uri> takePendingList(String id) {
        return pendingLists.remove(id);
    }
}
