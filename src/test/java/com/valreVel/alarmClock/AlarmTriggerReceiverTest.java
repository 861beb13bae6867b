/*
 * Fires the scheduled trigger PendingIntent of a one-shot alarm and checks what the receiver does
 * with it. It must start the ringing screen in a new task, hold a wake lock, post the ringing
 * notification, turn the one-shot alarm off and schedule the next alarm, a daily one.
 */
package com.valreVel.alarmClock;

import org.robolectric.shadows.ShadowPowerManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTriggerReceiverTest {

	/**
	 * Builds a bare AlarmConfig rather than the default one, with only hour and minute taken from
	 * now plus the given minutes; the seconds are not zeroed.
	 */
	private static AlarmConfig alarmInMinutes(long id, int minutes, String weekdays) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		AlarmConfig alarm = new AlarmConfig();
		alarm.mId = id;
		alarm.mHour = time.get(Calendar.HOUR_OF_DAY);
		alarm.mMin = time.get(Calendar.MINUTE);
		alarm.mWeekdays = weekdays;
		return alarm;
	}

	@Test
	public void scheduledTriggerRingsTurnsOneShotOffAndSchedulesTheNext() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Alarm 101 is a one-shot due in 2 minutes; alarm 202 repeats on all seven weekdays and is
		// due in 4 minutes.
		AlarmStore.saveAlarm(app, alarmInMinutes(101, 2, null));
		AlarmStore.saveAlarm(app, alarmInMinutes(202, 4, "1,2,3,4,5,6,7"));
		AlarmStore.scheduleNextAlarm(app, false);

		ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
		// getNextScheduledAlarm removes the alarm from the shadow list, so only what the receiver
		// schedules afterwards remains there for the peek below.
		ShadowAlarmManager.ScheduledAlarm trigger = alarmManager.getNextScheduledAlarm();
		assertEquals(101, shadowOf(trigger.operation).getSavedIntent().getLongExtra("AlarmId", -1));
		// send delivers the broadcast, and idling the main looper then runs the receiver on it.
		trigger.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Intent ringing = shadowOf(app).getNextStartedActivity();
		assertEquals(RingingScreenActivity.class.getName(), ringing.getComponent().getClassName());
		assertEquals(101, ringing.getLongExtra("AlarmId", -1));
		// The flag is needed because the activity is started from a receiver and not from an
		// activity.
		assertTrue((ringing.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification("AlarmRingingNotification", 101));
		// A one-shot alarm is stored as disabled once it has fired.
		assertFalse(AlarmStore.getAlarmById(app, 101).mEnabled);

		// peek leaves the alarm in place; it must be 202 because 101 is now off.
		ShadowAlarmManager.ScheduledAlarm next = alarmManager.peekNextScheduledAlarm();
		assertEquals(202, shadowOf(next.operation).getSavedIntent().getLongExtra("AlarmId", -1));
	}
}
