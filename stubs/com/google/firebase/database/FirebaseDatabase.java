// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase (not
// served): references over an in-memory store kept by path.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
