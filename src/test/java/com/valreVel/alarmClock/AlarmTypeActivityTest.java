/*
 * Drives AlarmTypeActivity as the alarm list's add button opens it, by clicking rows of its
 * four-row type list. The fourth row opens the config screen for a new alarm, and the back button
 * finishes the activity. The third row, sunrise, shows a location dialog while no location is
 * known. Once a last known location exists it saves a sunrise alarm, and when one is already
 * stored it offers to edit it instead.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.valreVel.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTypeActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clearing the Prefs cache before each test keeps one test's cached values out of the
		// next.
		Prefs.cache.clear();
	}

	// Started as the alarm list's "add" starts it.
	private AlarmTypeActivity start() {
		Intent intent = new Intent(app, AlarmTypeActivity.class);
		// The id goes in as a long, so the getLongExtra calls can read it; -1 marks a new alarm.
		intent.putExtra("AlarmId", -1L);
		// setup runs the activity through create, start and resume, and idling then runs its
		// posted work, such as the fragment transaction that adds the list.
		AlarmTypeActivity activity = Robolectric.buildActivity(AlarmTypeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void pick(AlarmTypeActivity activity, int position) {
		ListView list = ((AddAlarmFragment) activity.getSupportFragmentManager().findFragmentByTag("AlarmType")).getListView();
		// The list must hold exactly four rows; positions count from 0, so 3 is the last row and 2
		// the third.
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typeOpensConfigScreenAndBackFinishes() {
		AlarmTypeActivity activity = start();
		pick(activity, 3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmConfigActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(-1L, started.getLongExtra("AlarmId", 0));
		// The fourth row is expected to pass type 2003 to the config screen.
		assertEquals(2003, started.getIntExtra("AlarmType", 0));

		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sunriseWithoutLocationAsksForSettingsThenWithLocationSavesAlarm() {
		AlarmTypeActivity activity = start();
		pick(activity, 2);
		// With no known location, the dialog shows and nothing is saved, yet a sunrise update
		// broadcast for this package is still the last one sent.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CouldNotGetLocationDialog"));
		assertFalse(AlarmStore.hasSunriseAlarm(app));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.valreVel.sunrise.update", sent.get(sent.size() - 1).getAction());
		assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());

		// Gives the network provider a last known location, so the next start can place the
		// sunrise alarm.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(59.9);
		location.setLongitude(10.7);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// A fresh activity is started, because the first one stays on its dialog.
		activity = start();
		pick(activity, 2);
		assertTrue(AlarmStore.hasSunriseAlarm(app));
		assertEquals(2002, AlarmStore.getSunriseAlarm(app).mType);
		assertTrue(activity.isFinishing());

		// With a sunrise alarm stored, the user is offered to edit it instead.
		activity = start();
		pick(activity, 2);
		com.valreVel.dialog.AlertDialogFragment edit = (com.valreVel.dialog.AlertDialogFragment)
				activity.getSupportFragmentManager().findFragmentByTag("EditSunriseDialog");
		// Confirming the dialog opens the stored sunrise alarm's config with its own id, not -1.
		edit.getDialog().findViewById(R.id.positive_button).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmConfigActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(AlarmStore.getSunriseAlarm(app).mId, started.getLongExtra("AlarmId", 0));
		assertEquals(2002, started.getIntExtra("AlarmType", 0));
		assertTrue(activity.isFinishing());
	}
}
