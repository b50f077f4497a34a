// Stand-in for the Firebase Realtime Database's DatabaseReference (its server can't be had here):
// a place in the in-memory tree, written to in place.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A path into the shared in-memory tree that writes in place and then rechecks every value
 * listener.
 */
public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(List<String> path) {
        super(path, null, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<String>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(childPath);
    }

    /**
     * Unlike Firebase, returns no Task and keeps an empty map, which Firebase would not store.
     */
    public void setValue(Object value) {
        write(value);
        FirebaseDatabase.getInstance().changed();
    }

    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        for (Map.Entry<String, Object> e : update.entrySet()) {
            child(e.getKey()).write(e.getValue());
        }
        FirebaseDatabase.getInstance().changed();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    /** Stores a copy of value here, making the parents on the way; null removes it. */
    @SuppressWarnings("unchecked")
    private void write(Object value) {
        Map<String, Object> node = FirebaseDatabase.getInstance().root;
        for (String key : path.subList(0, path.size() - 1)) {
            if (!(node.get(key) instanceof Map)) {
                node.put(key, new TreeMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(key);
        }
        String key = path.get(path.size() - 1);
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, FirebaseDatabase.copy(value));
        }
    }
}
