/*
 * Restores the scheduled alarm after a reboot. When the boot-completed broadcast arrives, it asks
 * a SampleAlarmReceiver to schedule the alarm again, and it ignores any other action.
 */
package com.obvelor.mangaz.control.downloadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This BroadcastReceiver sets the alarm again when the device is rebooted. SampleAlarmReceiver
 * enables it when it schedules the alarm.
 */
public class SampleBootReceiver extends BroadcastReceiver {
	SampleAlarmReceiver alarm = new SampleAlarmReceiver();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			alarm.scheduleAlarm(context);
		}
	}
}
