/*
 * Keeps attachment URIs in an ArrayList in insertion order, duplicates and nulls included.
 */
package app.attrs;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AttachmentList {
    public final List<Uri> uris;

    public AttachmentList() {
        this.uris = new ArrayList<>();
    }

    public void addUri(Uri uri) {
        uris.add(uri);
    }

    public void clearUris() {
        uris.clear();
    }

    public Integer getCount() {
        return uris.size();
    }

    public List<Uri> getUris() {
        // A fresh copy, so edits by the caller leave uris unchanged.
        return new ArrayList<>(uris);
    }
}
