/*
 * Stand-in for com.google.firebase.database.DatabaseException of the Firebase Realtime Database
 * client (firebase-database), whose service cannot be had here. See FirebaseDatabase.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
