/*
 * Drives AlarmConfigActivity from a plain sender activity. The helpers take the intent
 * BaseActivity started for result, launch it through the full lifecycle, and drain the main looper
 * after each action, so posted work has run before anything is asserted. Sub-screens are either
 * launched for real, with their result passed back by receiveResult, or answered with a hand-built
 * result intent. Outcomes are read from AlarmStore and the shadow AlarmManager. The name-editing
 * steps rely on the InputMethodManager shadow to report keyboard hiding the way a device does.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valreVel.widget.DTDialer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding, editing and deleting alarms through AlarmConfigActivity, started by the intents the app
 * sends, with the sub-screens' results handed back the way Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmConfigActivityTest.DeviceInputMethodManager.class)
public class AlarmConfigActivityTest {

	/** As on a device: hiding a keyboard that is not showing reports false. */
	@Implements(InputMethodManager.class)
	public static class DeviceInputMethodManager extends ShadowInputMethodManager {
		@Implementation
		@Override
		protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags) {
			// Read before super changes it; reading afterwards would always give false.
			boolean wasVisible = isSoftInputVisible();
			super.hideSoftInputFromWindow(windowToken, flags);
			return wasVisible;
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * A real, fully set-up activity, so the start-for-result calls made through BaseActivity are
	 * recorded by its shadow.
	 */
	private final Activity sender = Robolectric.buildActivity(Activity.class).setup().get();

	private static void idle() {
		// Runs every task that is due now on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup drives create, start, resume and visible; the idle that follows runs work posted
		// during those steps.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	private AlarmConfigActivity startWithType(int type) {
		// getNextStartedActivityForResult returns null if nothing was started for result, and the
		// .intent access then fails the test.
		BaseActivity.startWithAlarmType(sender, AlarmConfigActivity.class, -1, type);
		return launch(AlarmConfigActivity.class, shadowOf(sender).getNextStartedActivityForResult().intent);
	}

	private AlarmConfigActivity startById(long id) {
		BaseActivity.startById(sender, AlarmConfigActivity.class, id);
		return launch(AlarmConfigActivity.class, shadowOf(sender).getNextStartedActivityForResult().intent);
	}

	private static long storeAlarm(Context ctx, int hour, int min) {
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(ctx);
		config.mHour = hour;
		config.mMin = min;
		return AlarmStore.saveAlarm(ctx, config);
	}

	private static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Uses a fresh row from the adapter rather than the laid-out child, and passes the
		// position as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** A finger's tap on the view, through the window as on a device. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Touches 5 px inside the view's top-left corner. The events go through the root view,
			// so focus and touch-mode handling happen as they would from the window.
			MotionEvent event = MotionEvent.obtain(t, t, action, at[0] + 5, at[1] + 5, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	private static void assertScheduled(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Only checks that some alarm is scheduled, not its time.
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void newTimeAlarm_isStoredAndScheduledOnAdd() {
		AlarmConfigActivity activity = startWithType(AlarmConfig.TYPE_TIME);
		click(activity, R.id.positive_button);

		ArrayList<AlarmConfig> alarms = AlarmStore.getAlarms(ctx);
		assertEquals(1, alarms.size());
		assertEquals(AlarmConfig.TYPE_TIME, alarms.get(0).mType);
		// 8 is the hour the default configuration gives a new time alarm.
		assertEquals(8, alarms.get(0).mHour);
		assertScheduled(ctx);
		assertTrue(activity.isFinishing());
		assertEquals(AlarmListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelAndBack_storeNothing() {
		AlarmConfigActivity activity = startWithType(AlarmConfig.TYPE_TIME);
		click(activity, R.id.negative_button);
		assertTrue(activity.isFinishing());

		// A second activity for the same kind of start; the store must still be empty after both
		// exits.
		activity = startWithType(AlarmConfig.TYPE_TIME);
		click(activity, R.id.back_button);
		assertTrue(activity.isFinishing());
		assertEquals(0, AlarmStore.getAlarms(ctx).size());
	}

	@Test
	public void newCycleAlarm_wakeUpTimeIsStoredThenBedTimesShown() {
		AlarmConfigActivity activity = startWithType(AlarmConfig.TYPE_SLEEP_CYCLE);
		click(activity, R.id.wake_up_btn);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The activity's request code for this pick; the result has to be returned with the
		// matching request.
		assertEquals(1007, started.requestCode);
		StartTimeActivity picker = launch(StartTimeActivity.class, started.intent);
		click(picker, R.id.positive_button);
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();

		ArrayList<AlarmConfig> alarms = AlarmStore.getAlarms(ctx);
		assertEquals(1, alarms.size());
		assertEquals(AlarmConfig.TYPE_SLEEP_CYCLE, alarms.get(0).mType);
		assertEquals(8, alarms.get(0).mHour);
		// A sleep-cycle alarm stores no weekdays.
		assertNull(alarms.get(0).mWeekdays);
		assertScheduled(ctx);
		Intent bedTimes = shadowOf(activity).getNextStartedActivity();
		assertEquals(SuggestedBedTimesActivity.class.getName(), bedTimes.getComponent().getClassName());
		assertEquals(alarms.get(0).mId, bedTimes.getLongExtra("AlarmId", -1));
		// After saving, the activity hands the new alarm's id and a JustCreated flag in a Bundle
		// to the bed-times screen.
		assertTrue(bedTimes.getBundleExtra("Bundle").getBoolean("JustCreated"));
	}

	@Test
	public void newNapAlarm_isStoredAsSnoozeAboutHalfAnHourAhead() {
		AlarmConfigActivity activity = startWithType(AlarmConfig.TYPE_NAP);
		click(activity, R.id.positive_button);

		ArrayList<AlarmConfig> alarms = AlarmStore.getAlarms(ctx);
		assertEquals(1, alarms.size());
		assertEquals(AlarmConfig.TYPE_NAP, alarms.get(0).mType);
		// Whole minutes, truncated. A default nap about 30 minutes ahead reads 29 or 30, and the
		// 28..31 window allows for slow runs.
		long minutes = (AlarmConfigUtils.getNextTriggerMillis(alarms.get(0)) - System.currentTimeMillis()) / 60000;
		assertTrue("nap in " + minutes + " min", minutes >= 28 && minutes <= 31);
		assertScheduled(ctx);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void existingNap_savedAgainWithItsTimeLeft() throws Exception {
		AlarmConfig nap = AlarmConfigUtils.createDefaultConfig(ctx);
		nap.mType = AlarmConfig.TYPE_NAP;
		// Per the later 18..20 minute check, this leaves about 20 minutes before the nap rings.
		AlarmTimeUtils.snooze(nap, 20 / 60f);
		long id = AlarmStore.saveAlarm(ctx, nap);
		AlarmConfigActivity activity = startById(id);
		// the dialer follows the clock (in whole seconds), on the UI thread only
		DTDialer dialer = (DTDialer) activity.findViewById(R.id.dialer);
		float shown = dialer.getProgress();
		// Long enough to cross at least one whole-second boundary. The dialer must still show the
		// old value because its update has been posted but not yet run on the looper.
		Thread.sleep(1700);
		assertEquals(shown, dialer.getProgress(), 0f);
		idle();
		assertTrue(dialer.getProgress() < shown);
		click(activity, R.id.positive_button);

		AlarmConfig saved = AlarmStore.getAlarmById(ctx, id);
		long minutes = (AlarmConfigUtils.getNextTriggerMillis(saved) - System.currentTimeMillis()) / 60000;
		// Saving keeps the remaining time rather than starting a new default nap, and the count of
		// 1 below shows the alarm was updated in place.
		assertTrue("nap in " + minutes + " min", minutes >= 18 && minutes <= 20);
		assertEquals(1, AlarmStore.getAlarms(ctx).size());
		assertScheduled(ctx);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void existingAlarm_timeWeekdaysAndNameEdited() {
		long id = storeAlarm(ctx, 7, 15);
		AlarmConfigActivity activity = startById(id);

		clickRow(activity, 0);
		IntentForResult timeRequest = shadowOf(activity).getNextStartedActivityForResult();
		// Row 0 starts the time picker with this request code.
		assertEquals(1004, timeRequest.requestCode);
		StartTimeActivity picker = launch(StartTimeActivity.class, timeRequest.intent);
		TimePickerFragment time = (TimePickerFragment) picker.getSupportFragmentManager().findFragmentByTag("StartTime");
		// Position 40 of the minute spinner gives the minute 40 asserted below.
		time.minuteSpinner.setSelection(40);
		click(picker, R.id.positive_button);
		shadowOf(activity).receiveResult(timeRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();

		clickRow(activity, 1);
		IntentForResult daysRequest = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1005, daysRequest.requestCode);
		// Only the first day is enabled, which the flag and count checks below confirm.
		Intent days = new Intent().putExtra("WeekdaysEnabled", new boolean[] {true, false, false, false, false, false, false});
		shadowOf(activity).receiveResult(daysRequest.intent, Activity.RESULT_OK, days);
		idle();

		click(activity, R.id.positive_button);

		ArrayList<AlarmConfig> alarms = AlarmStore.getAlarms(ctx);
		assertEquals(1, alarms.size());
		AlarmConfig saved = alarms.get(0);
		assertEquals(id, saved.mId);
		assertEquals(7, saved.mHour);
		assertEquals(40, saved.mMin);
		assertTrue(AlarmConfigUtils.getWeekdayFlags(saved)[0]);
		assertEquals(1, AlarmConfigUtils.countWeekdays(saved));
		assertTrue(activity.isFinishing());

		// as on a device, where the list is tapped in touch mode
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		activity = startById(id);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The row count taken before focusing the field must survive the tap and typing.
		int rows = list.getChildCount();
		EditText label = (EditText) activity.findViewById(R.id.field_edit);
		tap(label);
		label.setText("Work out");
		idle();
		assertTrue(label.hasFocus());
		assertEquals(rows, list.getChildCount());
		// the first tap on Save only closes the keyboard that the tap on the field opened
		click(activity, R.id.positive_button);
		click(activity, R.id.positive_button);
		assertEquals("Work out", AlarmStore.getAlarmById(ctx, id).mName);

		activity = startById(id);
		label = (EditText) activity.findViewById(R.id.field_edit);
		tap(label);
		// An empty label is stored as null, not as an empty string.
		label.setText("");
		click(activity, R.id.positive_button);
		click(activity, R.id.positive_button);
		assertNull(AlarmStore.getAlarmById(ctx, id).mName);
	}

	@Test
	public void sunriseAlarm_timeEditedAfterWarningBecomesTimeAlarm() {
		AlarmConfig sunrise = AlarmConfigUtils.createDefaultConfig(ctx);
		sunrise.mType = AlarmConfig.TYPE_SUNRISE;
		long id = AlarmStore.saveAlarm(ctx, sunrise);
		AlarmConfigActivity activity = startById(id);
		clickRow(activity, 0);
		// For a sunrise alarm, row 0 first shows a dialog and starts nothing until it is
		// confirmed.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();

		IntentForResult timeRequest = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1004, timeRequest.requestCode);
		Intent time = new Intent().putExtra("HourOfDay", 5).putExtra("Minute", 50);
		shadowOf(activity).receiveResult(timeRequest.intent, Activity.RESULT_OK, time);
		idle();
		click(activity, R.id.positive_button);

		AlarmConfig saved = AlarmStore.getAlarmById(ctx, id);
		// Setting a time by hand turns the sunrise alarm into a time alarm.
		assertEquals(AlarmConfig.TYPE_TIME, saved.mType);
		assertEquals(5, saved.mHour);
		assertEquals(50, saved.mMin);
	}

	@Test
	public void quietModeToggle_isStored() {
		long id = storeAlarm(ctx, 6, 30);
		AlarmConfigActivity activity = startById(id);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		android.view.View quietRow = null;
		// Finds the quiet-mode row by its label text, so the test does not depend on its position.
		for (int i = 0; i < list.getChildCount(); i++) {
			android.widget.TextView label = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.label);
			if (label != null && label.getText().toString().equals(ctx.getString(R.string.quiet_mode) + ":"))
				quietRow = list.getChildAt(i);
		}
		assertNotNull(quietRow);
		quietRow.findViewById(R.id.toggle).performClick();
		idle();
		click(activity, R.id.positive_button);

		assertTrue(AlarmStore.getAlarmById(ctx, id).mQuiet);
	}

	@Test
	public void existingAlarm_deletedAfterConfirming() {
		long id = storeAlarm(ctx, 6, 0);
		AlarmConfigActivity activity = startById(id);
		click(activity, R.id.delete_button);
		// The delete button only opens a confirmation; nothing is removed until its positive
		// button is pressed.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.positive_button).performClick();
		idle();

		assertNull(AlarmStore.getAlarmById(ctx, id));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setAlarmIntent_opensEditorWithTimeAndLabel() {
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
				.putExtra(AlarmClock.EXTRA_HOUR, 6)
				.putExtra(AlarmClock.EXTRA_MINUTES, 45)
				.putExtra(AlarmClock.EXTRA_MESSAGE, "Gym");
		// Proves the manifest routes the standard set-alarm intent to this activity.
		assertEquals(AlarmConfigActivity.class.getName(),
				ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Made explicit because buildActivity launches the intent for the given class directly.
		intent.setClassName(ctx, AlarmConfigActivity.class.getName());
		AlarmConfigActivity activity = launch(AlarmConfigActivity.class, intent);
		assertEquals("Gym", ((EditText) activity.findViewById(R.id.field_edit)).getText().toString());
		click(activity, R.id.positive_button);

		AlarmConfig saved = AlarmStore.getAlarms(ctx).get(0);
		assertEquals(6, saved.mHour);
		assertEquals(45, saved.mMin);
		assertEquals("Gym", saved.mName);
	}

	@Test
	public void ringtoneRow_opensChooserAndStoresItsResult() {
		long id = storeAlarm(ctx, 9, 0);
		AlarmConfigActivity activity = startById(id);
		clickRow(activity, 2);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneChooserActivity.class.getName(), request.intent.getComponent().getClassName());
		// The chooser's request code, which receiveResult has to match.
		assertEquals(1000, request.requestCode);

		// the result as RingtoneChooserActivity hands back a system sound
		Intent chosen = new Intent();
		chosen.setData(Uri.parse("content://settings/system/alarm_alert"));
		chosen.putExtra("RingtoneType", AlarmConfig.RINGTONE_SYSTEM_SOUNDS);
		chosen.putExtra("RingtoneName", "Beep");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, chosen);
		idle();
		click(activity, R.id.positive_button);

		AlarmConfig saved = AlarmStore.getAlarmById(ctx, id);
		assertEquals("content://settings/system/alarm_alert", saved.mRingtoneUri);
		assertEquals("Beep", saved.mRingtoneName);
		assertEquals(AlarmConfig.RINGTONE_SYSTEM_SOUNDS, saved.mRingtoneType);
	}
}
