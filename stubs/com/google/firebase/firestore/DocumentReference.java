// Stand-in for Cloud Firestore's document reference (the library is not served here): writes one
// document of an in-memory collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final Map<String, Map<String, Object>> documents;
    private final String id;

    DocumentReference(Map<String, Map<String, Object>> documents, String id) {
        this.documents = documents;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (documents) {
            documents.put(id, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }
}
