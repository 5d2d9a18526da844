// Stand-in for the Firebase Realtime Database's error; the in-memory tree never fails, so none is
// ever made. No network.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
