/*
 * Fires the scheduled sunrise update for a sunrise alarm, then feeds in a London location fix. It
 * checks that the alarm moves into London's sunrise range and that the next daily update is
 * scheduled again.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OnSunriseUpdateReceiverTest {

	/**
	 * Returns the last scheduled alarm whose saved intent has the sunrise update action, or null
	 * when there is none.
	 */
	private static PendingIntent scheduledUpdate(Application app) {
		PendingIntent update = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled
				: shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("com.valreVel.sunrise.update".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
				update = scheduled.operation;
			}
		}
		return update;
	}

	/**
	 * Captured when the test instance is created, before the test changes the default zone, and
	 * put back after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void dailyUpdateSetsSunriseAlarmFromTheLocationFix() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before the update runs, so a location request is
		// allowed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		AlarmConfig sunrise = new AlarmConfig();
		sunrise.mId = 601;
		sunrise.mType = AlarmConfig.TYPE_SUNRISE;
		sunrise.mHour = 20;
		sunrise.mMin = 0;
		AlarmStore.saveAlarm(app, sunrise);
		// The update has to be scheduled first; otherwise scheduledUpdate returns null and send
		// fails.
		AlarmStore.scheduleSunriseUpdate(app);

		// Sending the update's PendingIntent runs the receiver, but the location fix only arrives
		// afterwards through simulateLocation.
		scheduledUpdate(app).send();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		Location london = new Location(LocationManager.NETWORK_PROVIDER);
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		// The fix is stamped with the current time, so its age is zero.
		london.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(london);
		shadowOf(Looper.getMainLooper()).idle();

		// London's sunrise lies between 3:40 and 8:10 all year
		AlarmConfig updated = AlarmStore.getAlarmById(app, 601);
		int minutes = updated.mHour * 60 + updated.mMin;
		assertTrue("sunrise at " + updated.mHour + ":" + updated.mMin, minutes >= 3 * 60 + 40 && minutes <= 8 * 60 + 10);
		// the next daily update is set again
		assertNotNull(scheduledUpdate(app));
	}
}
