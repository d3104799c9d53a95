// Stand-in for Cloud Firestore's DocumentSnapshot: what a read of the refusing purchase server
// finds, which is never a document.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    DocumentSnapshot() {
    }

    public boolean exists() {
        return false;
    }

    public Map<String, Object> getData() {
        return null;
    }
}
