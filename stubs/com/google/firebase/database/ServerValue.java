/*
 * Stand-in for com.google.firebase.database.ServerValue of the Firebase Realtime Database client
 * (firebase-database), whose service cannot be had here. The in-memory database puts the current
 * time in place of TIMESTAMP when the value is written.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
