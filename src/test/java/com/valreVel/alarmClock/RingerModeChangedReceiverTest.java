/*
 * Checks that a ringer-mode change from outside is stored under LastRingerMode, while a change
 * made right after the app's own quiet mode is ignored, so the mode to restore stays the user's.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingerModeChangedReceiverTest {

	/**
	 * Sends the system ringer-change broadcast with the new mode, then runs the looper so the
	 * receiver has handled it.
	 */
	private static void ringerChanged(Application app, int mode) {
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
				.putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns -1 when nothing has been stored.
	 */
	private static int lastRingerMode(Application app) {
		return PreferenceManager.getDefaultSharedPreferences(app).getInt("LastRingerMode", -1);
	}

	@Test
	public void outsideChangeIsKeptButOwnQuietModeChangeIsNot() {
		Application app = RuntimeEnvironment.getApplication();
		// A quiet-mode time of 0 places the app's last silencing far in the past, so the next
		// change counts as the user's.
		QuietModeReceiver.lastQuietModeTime = 0;
		ringerChanged(app, AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, lastRingerMode(app));

		// the app silences the ringer itself: the mode to restore stays the user's
		QuietModeReceiver.lastQuietModeTime = System.currentTimeMillis();
		ringerChanged(app, AudioManager.RINGER_MODE_SILENT);
		// The silent change is not stored, so vibrate is still the mode to restore.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, lastRingerMode(app));
	}
}
