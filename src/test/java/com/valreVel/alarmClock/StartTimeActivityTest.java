/*
 * Opens StartTimeActivity with the intent BaseActivity builds from an alarm config, then checks
 * what it hands back through setResult: hour and minute on confirm, RESULT_CANCELED on cancel. The
 * start helper captures the intent from a plain sender activity rather than building it by hand,
 * so the extras match what the app itself sends.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time picker screen, started as AlarmConfigActivity starts it for request 1004.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTimeActivityTest {

	private StartTimeActivity start(int hour, int min) {
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(RuntimeEnvironment.getApplication());
		config.mHour = hour;
		config.mMin = min;
		// Request code 1004 and flags 0, as the editor uses them; the sender's shadow only records
		// the started intent and does not launch it.
		BaseActivity.startForResultWithConfigFlags(sender, StartTimeActivity.class, config, 1004, 0);
		Intent intent = shadowOf(sender).getNextStartedActivityForResult().intent;
		StartTimeActivity activity = Robolectric.buildActivity(StartTimeActivity.class, intent).setup().get();
		// The picker fragment is attached through posted work, so the looper is drained before the
		// test looks it up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void setTime_returnsHourOfDayAndMinute() {
		StartTimeActivity activity = start(19, 5);
		TimePickerFragment picker = (TimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("StartTime");
		// Spinner position 30 comes back as Minute 30, while HourOfDay stays at the 19 the screen
		// was started with.
		picker.minuteSpinner.setSelection(30);
		activity.findViewById(R.id.positive_button).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(19, shadowOf(activity).getResultIntent().getIntExtra("HourOfDay", -1));
		assertEquals(30, shadowOf(activity).getResultIntent().getIntExtra("Minute", -1));
	}

	@Test
	public void cancel_returnsCanceled() {
		StartTimeActivity activity = start(6, 0);
		activity.findViewById(R.id.negative_button).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
