// Stand-in for the Firebase Realtime Database (its server can't be had here): a small working
// replacement that keeps one tree of values in memory for the whole process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> root = new TreeMap<String, Object>();
    final List<Query.Watch> watches = new ArrayList<Query.Watch>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /** Tells each value listener whose data a write changed. */
    void changed() {
        for (Query.Watch watch : new ArrayList<Query.Watch>(watches)) {
            watch.check();
        }
    }

    /** A copy of a value, so that later writes do not change what was handed out. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<String, Object>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }
}
