/*
 * Posts a local notification from the title and text extras of each intent it receives. As an
 * IntentService it handles intents one at a time on a worker thread. onCreate caches the
 * NotificationManager before any intent arrives. onHandleIntent copies the extras into fields that
 * sendNotification then reads. Tapping the notification opens SplashActivity.
 */
package com.obvelor.mangaz.control.firebase;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.activity.SplashActivity;

public class NotificationActionService extends IntentService {

    private static final String TAG = "NotificationService";
    private Context mContext;
    private NotificationManager mNotificationManager;
    //Notification fire_base custom
    private String mTitle;
    private String mText;
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 21044;

    public NotificationActionService() {
        super("NotificationActionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        mContext = this;
        mNotificationManager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry extras; a null bundle would throw on the next line.
        Bundle extras = intent.getExtras();


        mTitle = extras.getString("title");
        mText = extras.getString("text");
        // Display notifications
        sendNotification(this);


    }

    /**
     * Post a notification showing the received title and text.
     */
    private void sendNotification(Context context) {
        // Reusing one fixed id means each new message replaces the notification already shown, so
        // at most one is visible at a time.
        int notificationId = 1235;
        // Create an explicit content Intent that starts the splash Activity
        Intent notificationIntent =
                new Intent(this, SplashActivity.class);

        PendingIntent notificationPendingIntent =
                PendingIntent.getActivity(context, notificationId, notificationIntent,
                        0);

        // BigTextStyle shows the full text when expanded, while setContentText gives the collapsed
        // line; auto-cancel removes it once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon_mangaz_blur)
                .setContentTitle(mTitle).setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mText)).setContentText(mText)
                .setAutoCancel(true);

        // Set the pending intent
        builder.setContentIntent(notificationPendingIntent);

        // Issue the notification
        mNotificationManager.notify(notificationId, builder.build());
    }
}
