// Stand-in for the Firebase Realtime Database (a hosted service): values are kept in this process, by
// path.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> values = new TreeMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
