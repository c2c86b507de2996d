/*
 * Stand-in for com.google.firebase.database.DatabaseReference of the Firebase Realtime Database
 * client (firebase-database), whose service cannot be had here. Writes go to the in-memory
 * database (FirebaseDatabase). The client's setValue/updateChildren without a listener return a
 * Task; here they return nothing, as no caller reads it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // Keys are not checked here, while the client throws a DatabaseException for a key holding
        // . # $ [ or ].
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A child under a new key: unique, and later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /** A null value removes the node. */
    public void setValue(Object value, CompletionListener listener) {
        database.write(this, Collections.singletonMap(path,
                FirebaseDatabase.toNode(value, System.currentTimeMillis())), listener);
    }

    /** Keys are paths below this node; a null value removes that child. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        // Paths are applied in turn even when one lies under another, while the client rejects
        // such an update.
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(child(entry.getKey()).path, FirebaseDatabase.toNode(entry.getValue(), now));
        }
        database.write(this, changes, listener);
    }
}
