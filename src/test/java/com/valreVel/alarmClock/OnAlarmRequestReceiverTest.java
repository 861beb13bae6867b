/*
 * Saves a 6:45 alarm, sends the request broadcast and checks that the app answers with a set
 * broadcast that carries the alarm's hour and minute.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnAlarmRequestReceiverTest {

	@Test
	public void requestIsAnsweredWithTheNextAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		// A bare AlarmConfig with only id and time set is enough for it to count as the next
		// alarm.
		AlarmConfig alarm = new AlarmConfig();
		alarm.mId = 501;
		alarm.mHour = 6;
		alarm.mMin = 45;
		AlarmStore.saveAlarm(app, alarm);

		// as the live wallpaper asks for it
		app.sendBroadcast(new Intent("com.valreVel.alarmClock.alarm.requestBroadcast").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		// All broadcasts sent so far are scanned, and the last one with the set action is taken as
		// the answer; if none matches, the request went unanswered and the test fails.
		Intent answer = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.valreVel.alarmClock.alarm.set".equals(sent.getAction())) {
				answer = sent;
			}
		}
		assertNotNull(answer);
		assertEquals(6, answer.getIntExtra("AlarmHour", -1));
		assertEquals(45, answer.getIntExtra("AlarmMin", -1));
	}
}
