/*
 * Shows the splash layout, then after one second starts MainHomeActivity and finishes. The delayed
 * start is posted to a Handler on the main looper in onCreate and removed in onDestroy, so both
 * sides act on the same Runnable.
 */
package com.obvelor.mangaz.control.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;

/**
 * Launcher. Shows the icon and name briefly, then opens the main screen and finishes, so Back
 * from the main screen does not return here.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * One second, in milliseconds, before the main screen opens.
     */
    private final long splashDelay = 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so that onDestroy can remove the same Runnable that onCreate posted.
     */
    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainHomeActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(openMain, splashDelay);
    }

    @Override
    protected void onDestroy() {
        // Left before the delay ran out: the main screen is not opened behind the user's back.
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
