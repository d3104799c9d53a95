// Stand-in for Cloud Firestore's DocumentReference: a document on a purchase server that always
// refuses: a read finds no document and a write fails. The Tasks are play-services' real ones, so
// their listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot());
    }

    public Task<Void> set(Map<String, Object> data) {
        return Tasks.forException(new IllegalStateException("Write refused: " + path));
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return set(data);
    }
}
