/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of Firebase Instance ID
 * (firebase-iid), part of a push service that cannot be had here. Nothing refreshes the token: a
 * test calls onTokenRefresh itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
