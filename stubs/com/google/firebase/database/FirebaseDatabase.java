// Stand-in for the Firebase Realtime Database: hands out references into one in-memory tree kept
// for the life of the process (see DatabaseReference). No network.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
