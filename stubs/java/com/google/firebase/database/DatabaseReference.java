// Stand-in for a location in the Firebase Realtime Database (a hosted service); see FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        synchronized (database) {
            database.values.put(path, value);
        }
    }

}
