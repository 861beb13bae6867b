/*
 * Checks what a boot-completed broadcast does. The current ringer mode is stored under
 * LastRingerMode, and the next alarm's trigger is put back into AlarmManager. A second case gives
 * a sunrise alarm and a last known location, and expects the alarm's time to be replaced by a
 * computed sunrise and a daily sunrise update to be scheduled.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OnRescheduleReceiverTest {

	@Test
	public void bootSavesRingerModeAndReschedulesTheNextAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		// Vibrate is set first so that the stored value can be told apart from -1, which getInt
		// returns when nothing is stored.
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Calendar time = Calendar.getInstance();
		// Ten hours ahead keeps the alarm in the future whatever time the test runs; Calendar
		// rolls past midnight into the next day.
		time.add(Calendar.HOUR_OF_DAY, 10);
		AlarmConfig alarm = new AlarmConfig();
		alarm.mId = 301;
		alarm.mHour = time.get(Calendar.HOUR_OF_DAY);
		alarm.mMin = time.get(Calendar.MINUTE);
		AlarmStore.saveAlarm(app, alarm);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AudioManager.RINGER_MODE_VIBRATE,
				PreferenceManager.getDefaultSharedPreferences(app).getInt("LastRingerMode", -1));
		boolean triggerSet = false;
		// An alarm counts only if its PendingIntent carries the trigger action and AlarmId 301, so
		// other scheduled alarms do not satisfy the check.
		for (ShadowAlarmManager.ScheduledAlarm scheduled
				: shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent i = shadowOf(scheduled.operation).getSavedIntent();
			triggerSet |= "com.valreVel.alarm.trigger".equals(i.getAction()) && i.getLongExtra("AlarmId", -1) == 301;
		}
		assertTrue(triggerSet);
	}

	@Test
	public void bootWithASunriseAlarmTakesItsTimeFromTheLastLocationAndSetsTheDailyUpdate() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched to London so that the expected sunrise range holds, and it
		// is restored in finally so that later tests see the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			AlarmConfig sunrise = new AlarmConfig();
			sunrise.mId = 302;
			sunrise.mType = AlarmConfig.TYPE_SUNRISE;
			// 20:00 lies outside the expected range, so passing the range check shows the time was
			// rewritten.
			sunrise.mHour = 20;
			sunrise.mMin = 0;
			AlarmStore.saveAlarm(app, sunrise);
			Location london = new Location(LocationManager.NETWORK_PROVIDER);
			london.setLatitude(51.5074);
			london.setLongitude(-0.1278);
			// Only a network-provider fix is given, and no new fix ever arrives, so the time has
			// to come from the last known location.
			shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);

			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();

			// London's sunrise lies between 3:40 and 8:10 all year
			AlarmConfig updated = AlarmStore.getAlarmById(app, 302);
			int minutes = updated.mHour * 60 + updated.mMin;
			assertTrue("sunrise at " + updated.mHour + ":" + updated.mMin, minutes >= 3 * 60 + 40 && minutes <= 8 * 60 + 10);
			boolean updateSet = false;
			for (ShadowAlarmManager.ScheduledAlarm scheduled
					: shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
				// Any scheduled alarm carrying the sunrise update action counts.
				updateSet |= "com.valreVel.sunrise.update".equals(shadowOf(scheduled.operation).getSavedIntent().getAction());
			}
			assertTrue(updateSet);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
