/*
 * Turns each incoming FCM message into a notification request. It reads title and text from the
 * data payload, then starts NotificationActionService with them as extras, which posts the
 * notification on its worker thread.
 */
package com.obvelor.mangaz.control.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and passes their title and text on to NotificationActionService.
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFMService";

    /**
     * Replaced on every message, so it only ever holds the last message's data map.
     */
    private Map<String, String> data;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());
        data = remoteMessage.getData();
        // Keys come from the data payload, not the notification part; an absent key yields a null
        // extra.
        String title = data.get("title");
        String content = data.get("text");


        Intent intent = new Intent(MyFirebaseMessagingService.this, NotificationActionService.class);
        intent.putExtra("ACTION", "CREATE_NEW_NOTI");
        intent.putExtra("title", title);
        intent.putExtra("text", content);
        startService(intent);

    }
}
