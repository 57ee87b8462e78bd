package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Keeps AlertService polling for new alerts: the app installs the repeating alarm when it starts,
 * and this receiver installs it again after the device boots.
 */
public class AlertBootReceiver extends BroadcastReceiver {

	/** Set once the alarm is installed in this process. */
	public static boolean installed = false;

	/** How often AlertService asks the server for the newest alert. */
	static final long ALERT_CHECK_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/** PendingIntent.FLAG_IMMUTABLE (API 23), which newer systems require. */
	private static final int FLAG_IMMUTABLE = 0x04000000;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast delivered here is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			installAlarm(context);
		}
	}

	/**
	 * Replaces any earlier alarm: the same request code and intent give the same PendingIntent.
	 */
	public static void installAlarm(Context ctx) {
		// FLAG_IMMUTABLE is passed only from API 23, where it exists. Older systems get no flags.
		int flags = Build.VERSION.SDK_INT >= 23 ? FLAG_IMMUTABLE : 0;
		PendingIntent poll = PendingIntent.getService(ctx, 0, new Intent(ctx, AlertService.class), flags);
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device. The first poll comes one interval (15
		// minutes) after install, and setInexactRepeating lets the system shift it to batch with
		// other alarms.
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALERT_CHECK_INTERVAL,
				ALERT_CHECK_INTERVAL, poll);
		installed = true;
	}
}
