// Stand-in for Firebase Realtime Database's DataSnapshot: what a read of the refusing licence
// database finds, which is never a value.
package com.google.firebase.database;

public class DataSnapshot {
    DataSnapshot() {
    }

    public <T> T getValue(Class<T> valueType) {
        return null;
    }
}
