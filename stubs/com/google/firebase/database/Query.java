/*
 * Stand-in for com.google.firebase.database.Query of the Firebase Realtime Database client
 * (firebase-database), whose service cannot be had here. A query is a path in the in-memory
 * database (FirebaseDatabase), read in key order, with an optional limitToLast.
 */
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    /** How many of the last children the query keeps; 0 keeps them all. */
    final int limitLast;

    Query(FirebaseDatabase database, List<String> path, int limitLast) {
        this.database = database;
        this.path = path;
        this.limitLast = limitLast;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener, true);
    }

    /**
     * A second limitToLast replaces the first here, while the client throws when a limit is
     * already set.
     */
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(database, path, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** True when both read the same data, as the client matches a listener to remove. */
    boolean sameSpec(Query other) {
        return path.equals(other.path) && limitLast == other.limitLast;
    }
}
