/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth of Firebase Authentication
 * (firebase-auth), a sign-in service that cannot be had here. Nobody is signed in unless a
 * test's own call to setCurrentUserForTest signs a user in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * No FirebaseApp is needed here, while the client throws when no default app is initialized.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Test hook, not in the real client: signs the given user in, or signs out with null. */
    public void setCurrentUserForTest(FirebaseUser user) {
        currentUser = user;
    }
}
