package com.obvelor.mangaz.control.downloadservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

/**
 * When the alarm fires, this WakefulBroadcastReceiver receives the broadcast Intent
 * and then starts the IntentService {@code SampleSchedulingService} to do some work.
 */
public class SampleAlarmReceiver extends WakefulBroadcastReceiver {
	// The app's AlarmManager, which provides access to the system alarm services.
	private AlarmManager alarmManager;
	// The pending intent that is triggered when the alarm fires.
	private PendingIntent alarmIntent;


	/**
	 * Runs on every alarm. The intent carries no MANGA_ID, so the service checks all favorite
	 * mangas.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, SampleSchedulingService.class);
		Log.d("THUC", "SampleAlarmReceiver onReceive()");
		service.putExtra("TYPE", "full");

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, service);
	}

	/**
	 * Sets a repeating alarm that runs every two hours. When the alarm fires, the app broadcasts an Intent to this WakefulBroadcastReceiver.
	 *
	 * @param context context used to reach the alarm service
	 */
	public void scheduleAlarm(Context context) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SampleAlarmReceiver.class);
		// The same intent with request code 0 yields the same PendingIntent on every call, so
		// rescheduling replaces the earlier alarm instead of adding a second one.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// Set the alarm to fire at about 8:20 a.m., and every 2 hours after that.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Uses today's date. If 8:20 has already passed, the first trigger time is in the past,
		// and the alarm fires right away.
		calendar.set(Calendar.HOUR_OF_DAY, 8);
		calendar.set(Calendar.MINUTE, 20);

		Random rand = new Random();

		// Add a random delay of up to 10 minutes to the first trigger
		int randomTime = rand.nextInt(10);
		// An inexact repeat lets the system batch wake-ups. INTERVAL_HOUR * 2 is 7200000 ms.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + randomTime * 1000 * 60, AlarmManager.INTERVAL_HOUR * 2, alarmIntent);

		// Enable {@code SampleBootReceiver} to automatically start the alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP keeps the app process alive while the component state changes.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

}
