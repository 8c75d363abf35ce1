/*
 * Schedules a relaunch of the activity it is given through AlarmManager.
 */
package com.welvatro.preload.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MiscHelper {
	// Starts the calling activity again ms from now.
	public static void restartSoon(Context ctx, long ms) {
		Intent intent = new Intent(ctx, ctx.getClass());
		// FLAG_CANCEL_CURRENT cancels an earlier pending intent for the same class and request
		// code 0, so after repeated calls only the latest alarm can fire.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + ms, pi);
	}
}
