// Stand-in for Cloud Firestore's SetOptions: how a write combines with a document (moot here, as
// every write is refused).
package com.google.firebase.firestore;

public class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
