/*
 * Counts the app's started activities to switch the shared database connection on and off. The
 * connection goes online when the count rises from 0 to 1 and offline when it falls back to 0.
 * Only the start and stop callbacks do anything.
 */
package com.obvelor.mangaz.control.firebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Keeps the database online while at least one of the app's activities is started, and takes it
 * offline when none is.
 */
public class FirebaseDatabaseConnectionHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts minus stops. When activity B is opened from A, B starts before A stops, so the count
     * goes 1, 2, 1 and the connection is not dropped between screens.
     */
    private int startedActivities = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The first started activity brings the connection up.
        if (startedActivities++ == 0) {
            FirebaseDatabase.getInstance().goOnline();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The last stopped activity takes it down.
        if (--startedActivities == 0) {
            FirebaseDatabase.getInstance().goOffline();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
