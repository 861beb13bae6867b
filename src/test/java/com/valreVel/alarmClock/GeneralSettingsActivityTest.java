/*
 * Drives the general settings screen under Robolectric through its list rows and checks that each
 * setting lands in AlarmPrefs or AlarmStore and then takes effect on alarms. launch opens the
 * activity with alarm id -1 and caches the fragment's ListView. row, click, toggle and
 * pickInDialog then act on rows by position, and each action ends with idle so that posted
 * main-looper work has run before any assertion reads state. Rows are addressed by fixed positions
 * (0 snooze, 1 fade-in, 2 ringtone, 3 volume, 4 vibrate, 5 notification, 6 keep screen on, 7
 * delete all, 8 market), so reordering the list means changing these numbers in every test.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.dialog.AlertDialogFragment;
import com.valreVel.widget.DTImageView;
import com.valreVel.widget.DTToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

	/**
	 * The application the helpers write alarms and preferences through, which is also what the
	 * screen reads them from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<GeneralSettingsActivity> controller;
	private GeneralSettingsActivity activity;
	private ListView list;

	/**
	 * Runs every task already queued on the paused main looper; without it, dialog commits and
	 * posted updates would still be pending when a test asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Must run before any other helper, since row, click and toggle all read list and activity.
	 * setup drives the activity to resumed before the fragment is looked up by its tag.
	 */
	private void launch() {
		Intent intent = new Intent(app, GeneralSettingsActivity.class).putExtra(AlarmStore.ALARM_ID_KEY, -1L);
		controller = Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup();
		activity = controller.get();
		idle();
		list = ((GeneralSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("GeneralSettings")).getListView();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a shown child, so each call
	 * reflects the stored values at that moment; a row taken before a change does not update.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Clicks the way the ListView does on a real tap, passing the adapter's item id, so the
	 * fragment's item-click handler opens the matching dialog or activity.
	 */
	private void click(int position) {
		list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
		idle();
	}

	/**
	 * Finds the open AlertDialogFragment by the tag it was shown under and clicks the entry at
	 * index in its android.R.id.list.
	 */
	private void pickInDialog(String tag, int index) {
		AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		shadowOf((ListView) dialog.getDialog().findViewById(android.R.id.list)).performItemClick(index);
		idle();
	}

	private void toggle(int position) {
		((DTToggleButton) row(position).findViewById(R.id.toggle)).performClick();
		// The toggle belongs to a newly built row, so it starts from the stored value; two calls
		// turn a setting off and back on.
		idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Saves a default-config alarm at the current time plus hoursAhead. Only hour and minute are
	 * kept, so 23:30 plus 2 hours rolls to 01:30 and the alarm rings at the next 01:30.
	 */
	private AlarmConfig enabledAlarm(long id, int hoursAhead) {
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(app);
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, hoursAhead);
		config.mId = id;
		config.mHour = at.get(Calendar.HOUR_OF_DAY);
		config.mMin = at.get(Calendar.MINUTE);
		AlarmStore.saveAlarm(app, config);
		return config;
	}

	@Test
	public void snoozeAndFadeInPickersStoreWhatAlarmsUse() {
		launch();
		// With no snooze chosen yet, the snooze row hides its summary, while the fade-in row shows
		// its summary string.
		assertEquals(View.GONE, row(0).findViewById(R.id.label_sum).getVisibility());
		assertEquals(app.getString(R.string.fade_in_duration_summary), text(row(1), R.id.label_sum));

		click(0);
		pickInDialog("SnoozeDurationDialog", 3);                  // snooze_durations[3] = 10 minutes
		// 600000 ms is the 10 minutes picked, and the row's text now starts with 10.
		assertEquals(600000, AlarmPrefs.getSnoozeDuration(app));
		assertTrue(text(row(0), R.id.field).startsWith("10 "));
		AlarmConfig alarm = enabledAlarm(21, 1);
		long before = System.currentTimeMillis();
		AlarmStore.snoozeAlarm(app, alarm);
		// A snooze started now must time out about 600000 ms later; the 1000 ms tolerance covers
		// the time the calls take.
		assertEquals(before + 600000, AlarmStoreTest.scheduled("com.valreVel.snooze.timeout").getTriggerAtMs(), 1000);

		click(1);
		pickInDialog("FadeInDurationDialog", 3);                  // fade_in_durations_secs[3] = 30 s
		assertEquals(30000, AlarmPrefs.getFadeInDuration(app));
		assertTrue(text(row(1), R.id.field).startsWith("30 "));
	}

	@Test
	public void togglesAndVolumeBarStoreTheirSettings() {
		enabledAlarm(31, 2);
		launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(View.GONE, row(4).findViewById(R.id.label_sum).getVisibility());
		assertEquals(app.getString(R.string.notif_pref_summary), text(row(5), R.id.label_sum));

		toggle(4);
		assertTrue(AlarmPrefs.isVibrateEnabled(app));
		toggle(6);
		assertTrue(AlarmPrefs.isKeepScreenOn(app));
		toggle(5);                                                 // notification on -> off
		assertFalse(AlarmPrefs.isNotificationShown(app));
		// Turning the setting off clears the shown notification; with an alarm saved before
		// launch, turning it back on shows one again.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		toggle(5);                                                 // off -> on shows it for the next alarm
		assertTrue(AlarmPrefs.isNotificationShown(app));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// A row built through the adapter is never attached to a window, so the bar is measured
		// and laid out by hand at 300 by 40 px; a move at x = 150 is then half the width, which
		// gives volume 0.5.
		View bar = row(3).findViewById(R.id.vol_bar);
		bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 300, 40);
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 20, 0));
		// The volume change is applied after a delay, so the looper is advanced 300 ms. The stored
		// ratio also goes to the alarm stream as round(max * ratio): a maximum of 7 gives 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0.5f, AlarmPrefs.getRingtoneVolume(app), 0.02f);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * AlarmPrefs.getRingtoneVolume(app)),
				am.getStreamVolume(AudioManager.STREAM_ALARM));

		// Leaving the screen right after a move: the delayed change must not run without an activity.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 30, 20, 0));
		// The move at x = 30 leaves a delayed change queued; the test passes only if that change
		// runs after destroy without throwing.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void ringtoneDeleteAllMadeWithLoveAndBack() {
		enabledAlarm(41, 1);
		enabledAlarm(42, 2);
		// Two enabled alarms and a scheduled trigger exist first, so that delete-all has something
		// to remove.
		AlarmStore.scheduleNextAlarm(app, false);
		launch();

		click(2);
		// The ringtone row starts RingtoneChooserActivity for a result, and the fake result hands
		// back a playlist type and URI.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneChooserActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("RingtoneType", AlarmConfig.RINGTONE_PLAYLISTS).setData(Uri.parse("content://media/playlists/7")));
		// The chosen type and URI become the defaults for new alarms, and the row switches to the
		// playlist label and icon.
		assertEquals(1002, AlarmPrefs.getRingtoneType(app));
		assertEquals("content://media/playlists/7", AlarmConfigUtils.createDefaultConfig(app).mRingtoneUri);
		assertEquals(app.getString(R.string.playlist), text(row(2), R.id.field));
		assertEquals(R.drawable.ic_settings_playlist,
				shadowOf(((DTImageView) row(2).findViewById(R.id.field_info_icon)).getDrawable()).getCreatedFromResId());

		click(7);
		// Delete-all asks first. Only the positive button in ConfirmationDialog removes both
		// alarms, cancels the trigger and shows a toast with the count of 2.
		AlertDialogFragment confirm = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog");
		confirm.getDialog().findViewById(R.id.positive_button).performClick();
		idle();
		assertEquals(0, AlarmStore.getAlarms(app).size());
		assertNull(AlarmStoreTest.scheduled("com.valreVel.alarm.trigger"));
		assertEquals(app.getResources().getQuantityString(R.plurals.n_alarms_deleted, 2, 2), ShadowToast.getTextOfLatestToast());

		// The last row opens a market: link.
		click(8);
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

		((GeneralSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("GeneralSettings"))
				.getView().findViewById(R.id.back_button).performClick();
		// The fragment's back button finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
