/*
 * Reacts to FCM token refreshes by subscribing the device to the shared "manga_engage" topic, and
 * holds the topic names for each language.
 */
package com.obvelor.mangaz.control.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Instance ID service implementation to retrieve FCM token.
 */

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String FRIENDLY_ENGAGE_TOPIC = "manga_engage";
    /**
     * Derived names: "manga_engage" + "_en" gives "manga_engage_en", and the "_vi" one is built
     * the same way.
     */
    public static final String MANGA_TOPIC_EN = FRIENDLY_ENGAGE_TOPIC + "_en";
    public static final String MANGA_TOPIC_VI = FRIENDLY_ENGAGE_TOPIC + "_vi";


    /**
     * Only the base topic is joined here; the token result is not stored or sent anywhere.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "FCM Token refreshed");

        // Add each user to topic
        FirebaseMessaging.getInstance().subscribeToTopic(FRIENDLY_ENGAGE_TOPIC);
    }
}
