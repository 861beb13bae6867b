/*
 * RingtonePlayerService's static alarmPlaying flag and currentAlarmId make a screen such as
 * AlarmTypeActivity open the ringing screen for a result as soon as it is created. A cancelled
 * result while the alarm still plays finishes the screen and sends the user home. Once the flag is
 * off, new screens open nothing. tearDown resets both statics because they outlive a single test.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valreVel.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@After
	public void tearDown() {
		// These fields are static and would otherwise carry a playing alarm into later tests.
		RingtonePlayerService.alarmPlaying = false;
		RingtonePlayerService.currentAlarmId = -1;
	}

	@Test
	public void ringingAlarmSendsScreensToRingingScreenAndHomeWhileItRings() {
		Prefs.cache.clear();
		RingtonePlayerService.alarmPlaying = true;
		RingtonePlayerService.currentAlarmId = 7;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmTypeActivity.class);
		AlarmTypeActivity activity = Robolectric.buildActivity(AlarmTypeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult ringing = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingingScreenActivity.class.getName(), ringing.intent.getComponent().getClassName());
		// The ringing screen is expected under request code 999.
		assertEquals(999, ringing.requestCode);

		// Back from the ringing screen while the alarm still plays: this screen closes and home shows.
		shadowOf(activity).receiveResult(ringing.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		shadowOf(activity).getNextStartedActivityForResult();

		// Once the alarm stops, screens stay where they are.
		RingtonePlayerService.alarmPlaying = false;
		// The same intent is built again with the flag off, while currentAlarmId still holds 7.
		activity = Robolectric.buildActivity(AlarmTypeActivity.class, intent).setup().get();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(activity.isFinishing());
	}
}
