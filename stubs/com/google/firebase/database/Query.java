// Stand-in for the Firebase Realtime Database's Query (its server can't be had here): the
// children ordered by a child key, kept where that key's number lies within startAt..endAt.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds a path and an optional numeric child range, read afresh from the shared tree each time a
 * value listener is checked.
 */
public class Query {
    final List<String> path;
    private final String orderBy;
    private final double start;
    private final double end;

    Query(List<String> path, String orderBy, double start, double end) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, start, end);
    }

    /**
     * Unlike Firebase, which throws when startAt or endAt is given twice, each call here just
     * replaces the bound.
     */
    public Query startAt(double value) {
        return new Query(path, orderBy, value, end);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, start, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Watch watch = new Watch(this, listener);
        FirebaseDatabase.getInstance().watches.add(watch);
        watch.check();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        for (Watch watch : new ArrayList<Watch>(FirebaseDatabase.getInstance().watches)) {
            if (watch.listener == listener) {
                FirebaseDatabase.getInstance().watches.remove(watch);
            }
        }
    }

    @SuppressWarnings("unchecked")
    Object value() {
        Object node = FirebaseDatabase.getInstance().root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        if (orderBy == null || !(node instanceof Map)) {
            return FirebaseDatabase.copy(node);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            double number = orderValue(child);
            if (number >= start && number <= end) {
                children.add(child);
            }
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return Double.compare(orderValue(a), orderValue(b));
            }
        });
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), FirebaseDatabase.copy(child.getValue()));
        }
        return result.isEmpty() ? null : result;
    }

    /** The child's number under orderBy; a child without one sorts first and is left out by startAt. */
    private double orderValue(Map.Entry<String, Object> child) {
        // Strings, booleans and other non-numbers count as lowest here, whereas Firebase orders
        // booleans before numbers and strings after them.
        Object value = child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderBy) : null;
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NEGATIVE_INFINITY;
    }

    /** A value listener with the data it was last given. */
    static class Watch {
        final Query query;
        final ValueEventListener listener;
        private Object last = new Object();

        Watch(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void check() {
            final Object now = query.value();
            if (Objects.equals(now, last)) {
                return;
            }
            last = now;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (FirebaseDatabase.getInstance().watches.contains(Watch.this)) {
                        listener.onDataChange(new DataSnapshot(now));
                    }
                }
            });
        }
    }
}
