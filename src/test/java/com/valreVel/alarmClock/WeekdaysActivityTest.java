/*
 * Opens WeekdaysActivity as the editor does for request 1005, ticks the first and fifth rows of
 * its dialog list and confirms. It then checks that the result holds a seven-entry WeekdaysEnabled
 * array in which exactly those two days are true.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weekdays screen, started as AlarmConfigActivity starts it for request 1005.
 */
@RunWith(RobolectricTestRunner.class)
public class WeekdaysActivityTest {

	@Test
	public void tickedDays_returnedAsWeekdaysEnabled() {
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(RuntimeEnvironment.getApplication());
		BaseActivity.startForResultWithConfigFlags(sender, WeekdaysActivity.class, config, 1005, 0);
		Intent intent = shadowOf(sender).getNextStartedActivityForResult().intent;
		WeekdaysActivity activity = Robolectric.buildActivity(WeekdaysActivity.class, intent).setup().get();
		// The dialog is shown through posted work, so the looper is drained before the latest
		// dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView days = (ListView) dialog.findViewById(android.R.id.list);
		// Clicking rows 0 and 4 ticks them; the default config starts with none ticked, since only
		// these two come back true.
		days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
		days.performItemClick(days.getAdapter().getView(4, null, days), 4, 4);
		// The result is read as finish() hands it on, before the dialog's later dismiss callback.
		dialog.findViewById(R.id.positive_button).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Entries follow the list rows, so row 0 is entry 0 and row 4 is entry 4.
		assertArrayEquals(new boolean[] {true, false, false, false, true, false, false},
				shadowOf(activity).getResultIntent().getBooleanArrayExtra("WeekdaysEnabled"));
	}
}
