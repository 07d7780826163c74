// Stand-in for Cloud Firestore's settings (the library is not served here); the in-memory store
// has nothing to set.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    public static class Builder {
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
