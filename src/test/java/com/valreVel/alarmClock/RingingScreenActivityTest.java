/*
 * Opens RingingScreenActivity for a saved alarm and checks each way ringing ends: dragging the
 * dismiss slider, the snooze button, the volume-down key, a snooze before the player service is
 * connected, and a launch with no alarm id. setUp binds the screen to a real
 * RingtonePlayerService. The static alarmPlaying flag is the shared state every test reads to tell
 * whether sound is on.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valreVel.widget.DTSlideDownLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RingingScreenActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// alarmPlaying is static and outlives each test, so it is reset first.
		RingtonePlayerService.alarmPlaying = false;
		// Every data source is reported as a 60000 ms track with no prepare delay, so the player
		// can start on any URI.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		RingtonePlayerService service = Robolectric.buildService(RingtonePlayerService.class).create().get();
		// bindService from the activity is answered with this service's binder, so the screen
		// talks to the instance created here.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RingtonePlayerService.class), service.onBind(null));
	}

	/**
	 * Saves an alarm with the given id and type and returns a controller that has not been created
	 * yet, so callers choose how far the lifecycle goes.
	 */
	private ActivityController<RingingScreenActivity> start(long id, int type) {
		AlarmConfig alarm = new AlarmConfig();
		alarm.mId = id;
		alarm.mType = type;
		alarm.mRingtoneUri = "content://media/internal/audio/media/12";
		AlarmStore.saveAlarm(app, alarm);
		return Robolectric.buildActivity(RingingScreenActivity.class,
				RingingScreenActivity.buildAlarmIntent(app, id, false));
	}

	/**
	 * Runs the full lifecycle and the looper, then requires the alarm to be sounding before the
	 * test goes on.
	 */
	private RingingScreenActivity ring(long id, int type) {
		RingingScreenActivity activity = start(id, type).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RingtonePlayerService.alarmPlaying);
		return activity;
	}

	/** A gesture on the slider through real MotionEvents: down at ys[0], moves, up at the last y. */
	private static void drag(DTSlideDownLayout slider, float... ys) {
		long down = SystemClock.uptimeMillis();
		// Sends ys.length + 1 events: DOWN at ys[0], a MOVE for each later y, and UP repeating the
		// last y. For example, drag(slider, 10) is DOWN at 10 then UP at 10, which is a tap.
		for (int i = 0; i <= ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are 20 ms apart at a fixed x of 100, and each one is recycled after dispatch.
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, 100,
					ys[Math.min(i, ys.length - 1)], 0);
			slider.dispatchTouchEvent(event);
			event.recycle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void tapOnStripSlidesBackAndSlideDownDismissesANap() {
		RingingScreenActivity activity = ring(31, AlarmConfig.TYPE_NAP);
		DTSlideDownLayout slider = activity.findViewById(R.id.dismiss_slider_layout);
		// The decor view height is the scale for the drag distances below.
		int screen = activity.getWindow().getDecorView().getHeight();

		// A tap on the strip must not dismiss.
		drag(slider, 10);
		assertTrue(RingtonePlayerService.alarmPlaying);
		// Released at 30 % of the height, the slider goes back. After 5 s the alarm still sounds,
		// the activity stays open and the top padding is back to 0.
		drag(slider, 10, screen * 0.3f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(RingtonePlayerService.alarmPlaying);
		assertFalse(activity.isFinishing());
		assertEquals(0, slider.getPaddingTop());

		// A drag through 40 % down to 80 % dismisses, and because the alarm is a nap it is also
		// deleted from AlarmStore.
		drag(slider, 10, screen * 0.4f, screen * 0.8f);
		assertFalse(RingtonePlayerService.alarmPlaying);
		assertTrue(activity.isFinishing());
		assertNull(AlarmStore.getAlarmById(app, 31));
	}

	@Test
	public void snoozeButtonSchedulesTimeoutThatRingsAgain() throws Exception {
		RingingScreenActivity activity = ring(32, AlarmConfig.TYPE_TIME);
		activity.findViewById(R.id.snooze_btn).performClick();

		assertFalse(RingtonePlayerService.alarmPlaying);
		assertTrue(activity.isFinishing());
		// The notification under tag AlarmRingingNotification and id 32 now shows the snoozed
		// title.
		Notification snoozed = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification("AlarmRingingNotification", 32);
		assertEquals(app.getString(R.string.notif_alarm_snoozed), shadowOf(snoozed).getContentTitle());

		// The next scheduled alarm is the snooze timeout; sending it must relaunch the ringing
		// screen for alarm 32.
		ShadowAlarmManager.ScheduledAlarm timeout =
				shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals("com.valreVel.snooze.timeout", shadowOf(timeout.operation).getSavedIntent().getAction());
		timeout.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(RingingScreenActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(32, again.getLongExtra("AlarmId", -1));
	}

	@Test
	public void volumeDownSnoozes() {
		RingingScreenActivity activity = ring(33, AlarmConfig.TYPE_TIME);
		// onKeyDown returns true to consume the key; a snooze start time above 0 shows that the
		// snooze was recorded.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

		assertFalse(RingtonePlayerService.alarmPlaying);
		assertTrue(AlarmStore.getAlarmById(app, 33).mSnoozeStartTime > 0);
	}

	@Test
	public void snoozeBeforeTheServiceConnectsLeavesItSilent() {
		// created, its service connection not yet delivered
		RingingScreenActivity activity = start(34, AlarmConfig.TYPE_TIME).create().get();
		// Volume-down before the connection arrives must still finish the screen and record the
		// snooze, and no sound may start once the looper runs.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertFalse(RingtonePlayerService.alarmPlaying);
		assertTrue(AlarmStore.getAlarmById(app, 34).mSnoozeStartTime > 0);
	}

	@Test
	public void launchWithoutAlarmIdFinishesWithoutRinging() {
		// An intent without the AlarmId extra gives the screen nothing to ring.
		RingingScreenActivity activity = Robolectric.buildActivity(RingingScreenActivity.class,
				new Intent(app, RingingScreenActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertFalse(RingtonePlayerService.alarmPlaying);
	}
}
