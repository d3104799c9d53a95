// Stand-in for Firebase Realtime Database's ValueEventListener: told the outcome of a read.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
