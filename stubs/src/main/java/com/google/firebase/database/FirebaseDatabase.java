// Stand-in for Firebase Realtime Database's FirebaseDatabase: the app's licence server, which this
// stand-in never reaches; every reference under it refuses (see DatabaseReference).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
