/*
 * Static helpers that build Firebase Realtime Database references under the root and read the
 * signed-in Firebase user. Each call asks the Firebase singletons afresh, so results follow the
 * current sign-in state. Per-user paths return null when nobody is signed in.
 */
package com.obvelor.mangaz.control.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.obvelor.mangaz.model.object.user.UserAccount;

public class FirebaseUtil {

    public static DatabaseReference getBaseRef() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Returns null when no user is signed in; callers building paths from it must check.
     */
    public static String getCurrentUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    /**
     * Builds a UserAccount from the signed-in user's profile, or returns null when signed out;
     * name and email are passed through as Firebase gives them.
     */
    public static UserAccount getAccount() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return null;
        // A null getPhotoUrl() value is stored as an empty string rather than null.
        UserAccount account = new UserAccount(user.getDisplayName(),
                user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "",
                user.getUid(), user.getEmail());
        return account;

    }

    public static DatabaseReference getRequestRef() {
        return getBaseRef().child("requests");
    }

    public static DatabaseReference getUserRef() {
        return getBaseRef().child("users");
    }

    /**
     * Resolves to "people/<uid>", not under the "users" node that getUserRef returns. The id is
     * read twice, so a sign-out between the two reads could pass null to child().
     */
    public static DatabaseReference getCurrentUserRef() {
        return getCurrentUserId() != null ? getBaseRef().child("people").child(getCurrentUserId()) : null;
    }

    public static DatabaseReference getCommentRef() {
        return getBaseRef().child("comments");
    }

    /**
     * Favorites are kept per user at "favorites/<uid>"; null is returned when signed out.
     */
    public static DatabaseReference getFavoriteRef() {
        return getCurrentUserId() != null ? getBaseRef().child("favorites").child(getCurrentUserId()) : null;
    }

    public static DatabaseReference getReportRef() {
        return getBaseRef().child("reports");
    }

    public static DatabaseReference getNotiRef() {
        return getBaseRef().child("notification");
    }
}
