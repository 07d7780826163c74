// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): an
// in-memory document store, one shared instance, that the app reads its stations from.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** The in-memory store has nothing to set. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public synchronized CollectionReference collection(String name) {
        return new CollectionReference(collections.computeIfAbsent(name, key -> new HashMap<>()));
    }
}
