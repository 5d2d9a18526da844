// Stand-in for the Firebase Realtime Database's snapshot: one child's key and a copy of its value
// (an object node is a HashMap of its children; leaves are the values as written). No network.
package com.google.firebase.database;

import androidx.annotation.Nullable;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public Object getValue() {
        return value;
    }
}
