/*
 * Starts SuggestedBedTimesActivity for a stored 7:00 alarm, the way the app does after creating a
 * cycle alarm. It checks the list of bedtimes and the title icon, and that OK moves on to the
 * alarm list carrying the alarm's id. The sender activity is a field: a test first starts the
 * screen from it through BaseActivity, and launch then picks up the intent it recorded.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Suggested bedtimes, started after a new cycle alarm (with "JustCreated") and from the editor's
 * "see suggested bed times" row (without it).
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestedBedTimesActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the start call in the test and by launch, which reads the intent this activity
	 * recorded.
	 */
	private final Activity sender = Robolectric.buildActivity(Activity.class).setup().get();

	private SuggestedBedTimesActivity launch() {
		Intent intent = shadowOf(sender).getNextStartedActivity();
		SuggestedBedTimesActivity activity = Robolectric.buildActivity(SuggestedBedTimesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private AlarmConfig storedAlarm() {
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(ctx);
		config.mHour = 7;
		config.mMin = 0;
		// The activity is given only the alarm id, so the alarm must already be in the store
		// before it starts.
		AlarmStore.saveAlarm(ctx, config);
		return config;
	}

	@Test
	public void justCreated_listsBedTimesAndOkGoesToAlarmList() {
		AlarmConfig config = storedAlarm();
		Bundle extras = new Bundle();
		// With JustCreated set, the screen shows its title icon and OK goes on to the alarm list.
		extras.putBoolean("JustCreated", true);
		BaseActivity.startWithBundle(sender, SuggestedBedTimesActivity.class, config.mId, 0, extras);
		SuggestedBedTimesActivity activity = launch();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The adapter's count includes header and footer rows, so they are subtracted to leave
		// only the bedtime rows, four of them for this 7:00 alarm.
		assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_icon).getVisibility());
		activity.findViewById(R.id.positive_button).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmListActivity.class.getName(), next.getComponent().getClassName());
		// The alarm list receives the same id, under AlarmId.
		assertEquals(config.mId, next.getLongExtra("AlarmId", -1));
	}
}
