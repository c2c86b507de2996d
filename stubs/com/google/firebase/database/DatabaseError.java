/*
 * Stand-in for com.google.firebase.database.DatabaseError of the Firebase Realtime Database
 * client (firebase-database), whose service cannot be had here. The in-memory database never
 * fails, so nothing here makes one; listeners still name the type.
 */
package com.google.firebase.database;

/**
 * Only toException is here, while the client's DatabaseError also has getCode, getMessage and
 * getDetails.
 */
public class DatabaseError {
    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message + " (" + code + ")");
    }
}
