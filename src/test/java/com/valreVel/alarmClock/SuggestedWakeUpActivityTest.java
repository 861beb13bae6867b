/*
 * Reaches SuggestedWakeUpActivity the long way: a new sleep-cycle AlarmConfigActivity is opened,
 * its want-sleep button is clicked, and the intent it starts for request 1006 launches the screen.
 * One test ticks times and confirms, then checks that each ticked time is stored as a sleep-cycle
 * alarm, that an alarm is scheduled with AlarmManager and that the alarm list opens. The other
 * cancels and finds the store empty.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Suggested wake-up times, reached from a new cycle alarm's "sleep now" button (request 1006).
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestedWakeUpActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private SuggestedWakeUpActivity start() {
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		// The id -1 is passed together with the sleep-cycle type, as for a new alarm.
		BaseActivity.startWithAlarmType(sender, AlarmConfigActivity.class, -1, AlarmConfig.TYPE_SLEEP_CYCLE);
		AlarmConfigActivity config = Robolectric.buildActivity(AlarmConfigActivity.class, shadowOf(sender).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		config.findViewById(R.id.want_sleep_btn).performClick();
		IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
		// Checking the request code makes sure the intent used below is the one the button
		// started.
		assertEquals(1006, started.requestCode);
		SuggestedWakeUpActivity activity = Robolectric.buildActivity(SuggestedWakeUpActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void tickedTimes_becomeCycleAlarms() {
		SuggestedWakeUpActivity activity = start();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// the third time is ticked already; tick the first as well
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		activity.findViewById(R.id.positive_button).performClick();

		ArrayList<AlarmConfig> alarms = AlarmStore.getAlarms(ctx);
		assertEquals(2, alarms.size());
		Calendar first = Calendar.getInstance();
		// The first listed time is expected 4 * 60 + 44 = 284 minutes from now; Calendar rolls
		// over hours and days by itself.
		first.add(Calendar.MINUTE, 4 * 60 + 44);
		assertEquals(AlarmConfig.TYPE_SLEEP_CYCLE, alarms.get(0).mType);
		// within a minute of now + 4:44, also when the clock turns a minute or an hour meanwhile
		int expected = first.get(Calendar.HOUR_OF_DAY) * 60 + first.get(Calendar.MINUTE);
		int saved = alarms.get(0).mHour * 60 + alarms.get(0).mMin;
		// Both sides are minutes of the day. Adding 1 and wrapping with floorMod over 1440 turns a
		// difference of -1, 0 or +1 into 0..2, so a minute either way passes even across midnight:
		// expected 0 (00:00) and saved 1439 give floorMod(-1438, 1440) = 2.
		assertTrue("saved " + saved + ", expected " + expected, Math.floorMod(expected - saved + 1, 1440) <= 2);
		assertEquals(AlarmConfig.TYPE_SLEEP_CYCLE, alarms.get(1).mType);
		// Saving the ticked times also schedules an alarm, which the shadow AlarmManager records.
		assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmListActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void cancel_addsNothing() {
		SuggestedWakeUpActivity activity = start();
		activity.findViewById(R.id.negative_button).performClick();

		assertTrue(activity.isFinishing());
		// Nothing is saved on cancel, so the store keeps the empty state the test began with.
		assertEquals(0, AlarmStore.getAlarms(ctx).size());
	}
}
