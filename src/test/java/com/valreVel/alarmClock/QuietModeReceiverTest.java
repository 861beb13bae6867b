/*
 * Schedules a quiet alarm ten hours ahead and fires its quiet-mode PendingIntent. It checks that
 * the ringer goes silent while the previous normal mode is kept under LastRingerMode, and that
 * firing the alarm's trigger afterwards brings the normal mode back.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuietModeReceiverTest {

	@Test
	public void quietModeTriggerSilencesRingerAndKeepsThePreviousMode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Normal is set first so that the mode kept and later restored can be told apart from
		// silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, 10);
		AlarmConfig alarm = new AlarmConfig();
		alarm.mId = 401;
		alarm.mQuiet = true;
		alarm.mHour = time.get(Calendar.HOUR_OF_DAY);
		alarm.mMin = time.get(Calendar.MINUTE);
		AlarmStore.saveAlarm(app, alarm);
		// With mQuiet set, scheduling adds a quiet-mode alarm next to the trigger, which the
		// search below has to find.
		AlarmStore.scheduleNextAlarm(app, false);

		// The action is compared with the exact string the scheduled intent carries, letter case
		// included.
		PendingIntent quiet = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled
				: shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("com.valrevel.alarm.quietMode".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
				quiet = scheduled.operation;
			}
		}
		assertNotNull(quiet);
		quiet.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// The mode from before silencing is the one kept for restoring.
		assertEquals(AudioManager.RINGER_MODE_NORMAL,
				PreferenceManager.getDefaultSharedPreferences(app).getInt("LastRingerMode", -1));

		// the alarm itself fires: the user's ringer mode is back
		for (ShadowAlarmManager.ScheduledAlarm scheduled
				: shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Every scheduled trigger is sent, and the restore is checked once the looper has
			// delivered them.
			if ("com.valreVel.alarm.trigger".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
				scheduled.operation.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}
}
