/*
 * Stand-in for com.google.firebase.auth.FirebaseUser of Firebase Authentication (firebase-auth),
 * a sign-in service that cannot be had here. A test makes one and hands it to
 * FirebaseAuth.setCurrentUserForTest.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final Uri photoUrl;
    private final String email;

    /**
     * Public here, where the client's FirebaseUser is abstract and cannot be built by callers.
     */
    public FirebaseUser(String uid, String displayName, Uri photoUrl, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getEmail() {
        return email;
    }
}
