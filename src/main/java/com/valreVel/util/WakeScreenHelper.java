/*
 * Each call builds and acquires a new timed wake lock and keeps no reference, so the lock ends
 * only when timeoutMs runs out.
 */
package com.valreVel.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for an alarm: a screen wake lock that wakes the device and is released after
 * the timeout.
 */
public class WakeScreenHelper {

	public static void wakeScreen(Context context, boolean causeWakeup, long timeoutMs) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		if (causeWakeup) {
			// Without this flag the lock keeps a screen that is already on lit, but does not
			// switch it on.
			flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		}
		PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, "WakeScreenHelper");
		wakeLock.acquire(timeoutMs);
	}
}
