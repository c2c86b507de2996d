/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (firebase-iid),
 * part of a push service that cannot be had here. The token is made up once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here, while the client returns null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
