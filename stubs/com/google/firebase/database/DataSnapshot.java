/*
 * Stand-in for Firebase Realtime Database (see FirebaseDatabase): a node of the tree as it stood
 * when it was read.
 */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean hasChild(String key) {
        return value instanceof Map && ((Map<?, ?>) value).containsKey(key);
    }

    /** The node: a Map for a node with children, else the stored value, or null. */
    public Object getValue() {
        // Values come back as stored; Firebase hands whole numbers back as Long.
        return value;
    }
}
