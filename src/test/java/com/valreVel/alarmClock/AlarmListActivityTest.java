/*
 * Launches AlarmListActivity with the package's launcher intent, then checks the list, the
 * next-alarm bar, the nightstand clock states and the start-up dialogs. Time-based behaviour is
 * driven with idleFor on the main looper. Where a result shows up later, a test polls up to 500
 * times with 20 ms sleeps, about 10 s in all.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.DTDirectionalViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Empties Prefs.cache before each test, so launches start without entries an earlier test
		// left in it.
		Prefs.cache.clear();
	}

	/** The launcher activity, started as the system starts it. */
	static AlarmListActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest has no launcher entry for the package.
		assertNotNull("no launcher activity in the manifest", intent);
		ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class, intent);
		AlarmListActivity activity = controller.setup().get();
		idle(0);
		return activity;
	}

	static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task that falls due in that
		// span; 0 runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String nextAlarmText(AlarmListActivity activity) {
		return ((TextView) activity.findViewById(R.id.time_until_next)).getText().toString();
	}

	private static ListView alarmList(AlarmListActivity activity) {
		AlarmListFragment fragment = (AlarmListFragment) activity.getSupportFragmentManager().findFragmentByTag("AlarmList");
		assertNotNull(fragment);
		return fragment.getListView();
	}

	private static boolean triggerScheduled() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Looks only for the trigger action, so other scheduled alarms do not count.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent saved = shadowOf(alarm.operation).getSavedIntent();
			if ("com.valreVel.alarm.trigger".equals(saved.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstLaunchShowsDefaultAlarmsAndNextAlarmBar() {
		AlarmListActivity activity = launch();

		assertFalse(AlarmPrefs.isFirstRun(app));
		// A first launch creates two default alarms, and the next assertion shows they start
		// disabled.
		assertEquals(2, AlarmStore.getAlarms(app).size());
		ListView list = alarmList(activity);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertNotNull("alarm rows are not laid out", row);
		assertFalse(((TextView) row.findViewById(R.id.alarm_time)).getText().toString().isEmpty());
		// The defaults are disabled, so the bar shows that no alarm is set.
		assertEquals(app.getString(R.string.no_alarm_scheduled).toUpperCase(), nextAlarmText(activity));
		// With no alarm set, the progress area stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
	}

	@Test
	public void napRowCountsDownWhileTheListShows() throws Exception {
		AlarmConfig nap = AlarmConfigUtils.createDefaultConfig(app);
		nap.mType = AlarmConfig.TYPE_NAP;
		AlarmTimeUtils.snooze(nap, 20 / 60f);
		AlarmStore.saveAlarm(app, nap);
		AlarmListActivity activity = launch();

		TextView timer = null;
		ListView list = alarmList(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.alarm_nap_timer_text);
			// Exactly one row may show a nap timer; a second one fails the test.
			if (t.getVisibility() == View.VISIBLE) {
				assertNull("two nap timers", timer);
				timer = t;
			}
		}
		assertNotNull(timer);
		String before = timer.getText().toString();
		assertFalse(before.isEmpty());
		// the countdown reads the wall clock; the list refreshes it on its ~100 ms tick
		Thread.sleep(1100);
		idle(200);
		assertFalse(before.equals(timer.getText().toString()));
	}

	@Test
	public void toggleStoresAlarmAndSchedulesOrCancelsIt() {
		AlarmListActivity activity = launch();
		long id = AlarmStore.getAlarms(app).get(0).mId;

		// The first click enables the alarm and schedules its trigger, the bar then shows a time,
		// and the progress area appears. The second click below reverses all of it.
		alarmList(activity).getChildAt(0).findViewById(R.id.alarm_toggle).performClick();
		idle(0);
		assertTrue(AlarmStore.getAlarmById(app, id).mEnabled);
		assertTrue(triggerScheduled());
		assertFalse(nextAlarmText(activity).equals(app.getString(R.string.no_alarm_scheduled).toUpperCase()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());

		alarmList(activity).getChildAt(0).findViewById(R.id.alarm_toggle).performClick();
		idle(0);
		assertFalse(AlarmStore.getAlarmById(app, id).mEnabled);
		assertFalse(triggerScheduled());
		assertEquals(app.getString(R.string.no_alarm_scheduled).toUpperCase(), nextAlarmText(activity));
	}

	@Test
	public void tapAddAndSettingsOpenTheirScreens() {
		AlarmListActivity activity = launch();
		ListView list = alarmList(activity);
		long id = AlarmStore.getAlarms(app).get(1).mId;

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmConfigActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(started, 0));
		// The default of 0 means a match proves the extra was actually set.
		assertEquals(id, started.getLongExtra("AlarmId", 0));

		activity.findViewById(R.id.add_alarm_layout).performClick();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmTypeActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(started, 0));
		// Add and settings both send -1 as the alarm id.
		assertEquals(-1L, started.getLongExtra("AlarmId", 0));

		activity.findViewById(R.id.settings_layout).performClick();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GeneralSettingsActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(started, 0));
		assertEquals(-1L, started.getLongExtra("AlarmId", 0));
	}

	private static void tapClock(AlarmListActivity activity) {
		View clock = ((android.view.ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("ClockView").getView()).getChildAt(0);
		long t = android.os.SystemClock.uptimeMillis();
		// At x 50 and 80% of the clock's height; a DOWN and an UP 50 ms apart make one tap.
		float y = clock.getHeight() * 0.8f;
		clock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, y, 0));
		clock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 50, y, 0));
		// One second of looper time lets delayed work from the tap finish before the state is
		// read.
		idle(1000);
	}

	@Test
	public void clockTapsStepThroughDayAndNightStand() {
		AlarmListActivity activity = launch();
		// Switches to the clock page before the taps start the stand cycle.
		activity.findViewById(R.id.clockIcon).performClick();
		idle(1000);

		tapClock(activity);
		assertEquals(1, activity.standState);
		assertEquals(2, activity.dimState);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_overlay).getVisibility());
		// First tap: stand 1, dim 2, the dark overlay shown and button backlight at 0.
		assertEquals(0f, activity.getWindow().getAttributes().buttonBrightness, 0f);

		tapClock(activity);
		assertEquals(2, activity.standState);
		assertEquals(3, activity.dimState);
		// Second tap: a fixed low screen brightness and fullscreen.
		assertEquals(0.065f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
		assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		tapClock(activity);
		assertEquals(0, activity.standState);
		assertEquals(0, activity.dimState);
		// Third tap: back to 0, with -1 handing brightness back to the system setting, fullscreen
		// cleared and the pager on item 1.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(0, activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(1, ((DTDirectionalViewPager) activity.findViewById(R.id.base_pager)).getCurrentItem());
	}

	@Test
	public void licenceRefusalShowsStoreErrorWhenInstalledFromStore() throws Exception {
		android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
		store.packageName = "com.android.vending";
		// Installs the store package, so the app counts as installed from the store.
		shadowOf(app.getPackageManager()).installPackage(store);
		// Past the 48 h grace period, with no licensed answer ever stored.
		Prefs.putLong(app, "InstallTime", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);

		// Not debuggable: the install-integrity check shows the error on resume.
		AlarmListActivity activity = launch();
		com.valreVel.dialog.AlertDialogFragment error = (com.valreVel.dialog.AlertDialogFragment)
				activity.getSupportFragmentManager().findFragmentByTag("AlarmedDialog");
		// The error dialog cannot be dismissed; its only way out is the positive button, which
		// finishes the activity.
		assertFalse(error.isCancelable());
		error.getDialog().findViewById(R.id.positive_button).performClick();
		assertTrue(activity.isFinishing());

		// Debuggable builds skip the integrity check; the licence check runs and is refused.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
		activity = launch();
		// Polls because this dialog arrives later than the launch.
		for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("AlarmedDialog") == null; i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AlarmedDialog"));
		// Still -1, so no LastTillatelseTime was written after the refusal.
		assertEquals(-1L, Prefs.readLong(app, "LastTillatelseTime", -1L));
	}

	@Test
	public void ratingPromptOnLauncherStartAWeekAfterStoreInstall() throws Exception {
		android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
		// 8 days ago is past the one-week mark; debuggable skips the integrity check, as in the
		// licence test.
		Prefs.putLong(app, "InstallTime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		// Not just updated: the stored version is the installed one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		Prefs.putString(app, "AppVersion", "1.0");

		AlarmListActivity activity = launch();
		for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("RatingDialog") == null; i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RatingDialog"));

		// Prompted once only.
		activity = launch();
		// Only a short wait; the second launch must show no RatingDialog.
		Thread.sleep(200);
		idle(0);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
	}
}
