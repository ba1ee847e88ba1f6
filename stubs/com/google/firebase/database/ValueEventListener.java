// Local stand-in for com.google.firebase.database.ValueEventListener (Firebase is not served by any registry).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
