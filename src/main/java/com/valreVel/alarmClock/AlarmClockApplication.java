/*
 * Runs once per process at start-up: after the TrackingApplication setup it starts the
 * crash-reporting kits, turns FontFactory off, and migrates stored alarms when AlarmStore reports
 * that the database version changed.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.util.Log;

import com.valreVel.dialog.TrackingApplication;
import com.valreVel.font.FontFactory;

public class AlarmClockApplication extends TrackingApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Context context = getApplicationContext();
		
		Log.i("AlarmClockApplication", "Creating application");
		
		// Initialize the bundled library kits; failures are ignored
		try {
			io.fabric.sdk.android.Fabric.with(context, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.ndk.CrashlyticsNdk());
		} catch (Exception e) {
		}	
		
		FontFactory.enabled = false;
		
		// Upgrade the stored alarms when the database version changed
		if (AlarmStore.needsDatabaseUpgrade(context)) {
			// Both versions are read before saveDatabaseVersion is called, and the upgrade runs
			// only when that call returns true.
			int currentDatabaseVersion = AlarmStore.getStoredDatabaseVersion(context);
			int latestDatabaseVersion = AlarmStore.getLatestDatabaseVersion(context);
			if (AlarmStore.saveDatabaseVersion(context)) {
				AlarmStore.upgradeDatabase(context, currentDatabaseVersion, latestDatabaseVersion);
			}
		}
		
        Log.i("AlarmClockApplication", " - created application");
	}
}
