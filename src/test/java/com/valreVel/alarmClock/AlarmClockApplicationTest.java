/*
 * Checks under Robolectric that starting the application writes the database version into default
 * shared preferences. A -1 there would mean the key was never written.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockApplicationTest {

	@Test
	public void startRecordsDatabaseVersion() {
		// The cast fails if the manifest names a different application class.
		AlarmClockApplication app = (AlarmClockApplication) RuntimeEnvironment.getApplication();
		// The manifest's application class ran at process start: a fresh install is brought to the latest version.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("Database", -1));
	}
}
