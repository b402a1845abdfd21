/*
 * Stand-in for Firebase Realtime Database (see FirebaseDatabase): a path into the in-memory tree.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final Map<String, Object> root;
    private final String[] path;

    DatabaseReference(Map<String, Object> root, String[] path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = name;
        return new DatabaseReference(root, childPath);
    }

    /**
     * Stores the value here, a map's entries as children; null removes the node. The write is
     * done when the task is handed back.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            if (!(node.get(path[i]) instanceof Map)) {
                node.put(path[i], new HashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(path[i]);
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            // Values other than maps are stored as they are, whereas Firebase turns Java objects
            // into fields by their getters and refuses keys with forbidden characters.
            node.put(path[path.length - 1], tree(value));
        }
        return Tasks.forResult(null);
    }

    /** Answers on the main thread with the node as it stands then. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // Never calls onCancelled, unlike Firebase on a denied read.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object node = root;
                for (String key : path) {
                    node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
                }
                listener.onDataChange(new DataSnapshot(node));
            }
        });
    }

    private static Object tree(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> node = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            node.put(String.valueOf(entry.getKey()), tree(entry.getValue()));
        }
        return node;
    }
}
