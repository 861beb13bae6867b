package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockApplicationTest {

	@Test
	public void startRecordsDatabaseVersionAndUpgradesOldAlarms() {
		AlarmClockApplication app = (AlarmClockApplication) RuntimeEnvironment.getApplication();
		// The manifest's application class ran at process start: a fresh install is brought to the latest version.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("Database", -1));

		// An install from an older database version: its alarms with a legacy ringtone type are resolved.
		AlarmConfig legacy = AlarmConfigUtils.createDefaultConfig(app);
		legacy.mId = 42;
		legacy.mRingtoneType = 1001;
		legacy.mRingtoneUri = null;
		AlarmStore.saveAlarm(app, legacy);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Database", 2).commit();

		app.onCreate();

		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("Database", -1));
		AlarmConfig upgraded = AlarmStore.getAlarmById(app, 42);
		assertEquals(AlarmPrefs.getRingtoneType(app), upgraded.mRingtoneType);
		assertTrue(upgraded.mRingtoneType != 1001);
	}
}
