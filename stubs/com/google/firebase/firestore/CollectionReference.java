// Stand-in for Cloud Firestore's collection (the library is not served here): a query over all
// documents of one in-memory collection, and the way documents are written into it.
package com.google.firebase.firestore;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(Map<String, Map<String, Object>> documents) {
        super(documents, null, null, null, Long.MAX_VALUE);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(documents, id);
    }
}
