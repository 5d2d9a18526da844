// Stand-in for the Firebase Realtime Database's reference: a path into one in-memory tree kept for
// the life of the process. Object nodes hold their children in key (string) order and empty nodes
// are dropped; a Map written with setValue becomes nested nodes, other values are kept as given.
// Every write tells the child listeners of any path whose children it changed; listeners are
// called on the main thread. No network.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    /** Hears that a write is done; the error is null on success, which is always here. */
    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }

    private static final Object LOCK = new Object();
    private static Object root;
    private static final Map<String, List<ChildEventListener>> LISTENERS = new HashMap<>();
    private static long pushCount;

    /** Segments joined by '/', "" for the root. */
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /** The reference below this one; pathString may hold several segments split by '/'. */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty())
                continue;
            if (joined.length() > 0)
                joined.append('/');
            joined.append(segment);
        }
        return new DatabaseReference(joined.toString());
    }

    /** A new child whose key sorts after all earlier pushed keys: zero-padded millis, then a count. */
    @NonNull
    public DatabaseReference push() {
        String key;
        synchronized (LOCK) {
            key = String.format(Locale.US, "%013d%06d", System.currentTimeMillis(), pushCount++);
        }
        return child(key);
    }

    public void setValue(@Nullable Object value) {
        setValue(value, null);
    }

    public void setValue(@Nullable Object value, @Nullable CompletionListener listener) {
        write(toNode(value));
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    public void removeValue() {
        write(null);
    }

    /** Hears onChildAdded for every child already here, in key order, then every later change. */
    public void addChildEventListener(@NonNull ChildEventListener listener) {
        synchronized (LOCK) {
            List<ChildEventListener> listeners = LISTENERS.get(path);
            if (listeners == null)
                LISTENERS.put(path, listeners = new ArrayList<>());
            listeners.add(listener);
            TreeMap<String, Object> now = children(path);
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                String previous = now.lowerKey(child.getKey());
                deliver(path, listener, () -> listener.onChildAdded(snapshot, previous));
            }
        }
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        synchronized (LOCK) {
            List<ChildEventListener> listeners = LISTENERS.get(path);
            if (listeners != null && listeners.remove(listener) && listeners.isEmpty())
                LISTENERS.remove(path);
        }
    }

    /** Puts node (null removes) at this path and tells each listened path what changed below it. */
    private void write(Object node) {
        synchronized (LOCK) {
            Map<String, TreeMap<String, Object>> before = new HashMap<>();
            for (String listened : LISTENERS.keySet())
                before.put(listened, children(listened));
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, node);
            for (Map.Entry<String, TreeMap<String, Object>> entry : before.entrySet())
                notifyChanges(entry.getKey(), entry.getValue(), children(entry.getKey()));
        }
    }

    private static void notifyChanges(String listened, TreeMap<String, Object> before, TreeMap<String, Object> after) {
        for (ChildEventListener listener : new ArrayList<>(LISTENERS.get(listened))) {
            for (Map.Entry<String, Object> old : before.entrySet()) {
                if (!after.containsKey(old.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(old.getKey(), old.getValue());
                    deliver(listened, listener, () -> listener.onChildRemoved(snapshot));
                }
            }
            for (Map.Entry<String, Object> now : after.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(now.getKey(), now.getValue());
                String previous = after.lowerKey(now.getKey());
                if (!before.containsKey(now.getKey()))
                    deliver(listened, listener, () -> listener.onChildAdded(snapshot, previous));
                else if (!before.get(now.getKey()).equals(now.getValue()))
                    deliver(listened, listener, () -> listener.onChildChanged(snapshot, previous));
            }
        }
    }

    /** Runs call on the main thread, unless the listener has left that path by then. */
    private static void deliver(String listened, ChildEventListener listener, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (LOCK) {
                List<ChildEventListener> listeners = LISTENERS.get(listened);
                if (listeners == null || !listeners.contains(listener))
                    return;
            }
            call.run();
        });
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length)
            return value;
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
        Object child = put(map.get(segments[index]), segments, index + 1, value);
        if (child == null)
            map.remove(segments[index]);
        else
            map.put(segments[index], child);
        return map.isEmpty() ? null : map;
    }

    /** Copies of the children of the node at a path, empty for a leaf or a missing node. */
    private static TreeMap<String, Object> children(String at) {
        Object node = root;
        for (String segment : at.isEmpty() ? new String[0] : at.split("/"))
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(segment) : null;
        TreeMap<String, Object> copies = new TreeMap<>();
        if (node instanceof TreeMap)
            for (Map.Entry<?, ?> child : ((TreeMap<?, ?>) node).entrySet())
                copies.put((String) child.getKey(), toPlain(child.getValue()));
        return copies;
    }

    private static Object toNode(Object value) {
        if (!(value instanceof Map))
            return value;
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = toNode(entry.getValue());
            if (child != null)
                node.put(String.valueOf(entry.getKey()), child);
        }
        return node.isEmpty() ? null : node;
    }

    private static Object toPlain(Object node) {
        if (!(node instanceof TreeMap))
            return node;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> child : ((TreeMap<?, ?>) node).entrySet())
            map.put((String) child.getKey(), toPlain(child.getValue()));
        return map;
    }
}
