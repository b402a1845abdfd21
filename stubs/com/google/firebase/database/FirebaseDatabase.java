/*
 * Stand-in for Firebase Realtime Database, the game's server, which is not rebuilt here: one
 * in-memory tree for the app's process, with only the members that the app calls.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        // A leading slash gives an empty key; Firebase drops it.
        return new DatabaseReference(root, path.split("/"));
    }
}
