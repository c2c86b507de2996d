/*
 * Stand-in for com.google.firebase.database.ChildEventListener of the Firebase Realtime Database
 * client (firebase-database), whose service cannot be had here. See FirebaseDatabase.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called here: children keep their key order, so none ever moves. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
