/*
 * Drives DTDialer with synthetic MotionEvents on Robolectric's paused main looper. touch() sends
 * one event and then advances the looper clock, and dragOnRing() turns a sweep between two angles
 * into a down, twenty moves and an up on the ring. One test goes through AlarmConfigActivity
 * opened for a new nap and checks the saved alarm. The other hosts a bare 400x400 dialer and
 * records the listener's start and end values in calls, rounded to sixtieths.
 */
package com.valreVel.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valreVel.alarmClock.AlarmConfigActivity;
import com.valreVel.alarmClock.AlarmStore;
import com.valreVel.alarmClock.BaseActivity;
import com.valreVel.alarmClock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nap dialer: dragging its handle sets the nap length in hours, which the nap screen turns
 * into minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class DTDialerTest {

	/**
	 * The listener appends entries such as "start 10", and the tests compare the whole list at
	 * once.
	 */
	List<String> calls = new ArrayList<String>();
	/**
	 * Set on each ACTION_DOWN and reused by the events that follow, since all events of one
	 * gesture share their down time.
	 */
	long downTime;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch event now, then the given time passes. */
	void touch(DTDialer dialer, int action, double x, double y, long pause) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// Event times come from uptimeMillis, which idleFor on the paused looper moves forward
		// between events.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, (float) x, (float) y, 0);
		dialer.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pause));
	}

	/** Drags along the middle of the ring from one angle to another, in turns from the top. */
	void dragOnRing(DTDialer dialer, float from, float to) {
		int w = dialer.getWidth() - dialer.getPaddingLeft() - dialer.getPaddingRight();
		int h = dialer.getHeight() - dialer.getPaddingTop() - dialer.getPaddingBottom();
		double cx = dialer.getPaddingLeft() + w / 2, cy = dialer.getPaddingTop() + h / 2;
		// Taken as the middle of the ring: 0.825 of half the smaller side, e.g. 0.825 * 200 = 165
		// px on the 400 px dialer.
		double r = 0.825 * (Math.min(w, h) / 2);
		int steps = 20;
		// i runs from 0 to 21: a down at from, moves 1 to 20 reaching to, and at 21 an up at to,
		// because min(i, steps) clamps the angle.
		for (int i = 0; i <= steps + 1; i++) {
			// Turns run clockwise from the top: x = cx + r sin a and y = cy - r cos a, so 0.25
			// lands right of centre.
			double a = 2 * Math.PI * (from + (to - from) * Math.min(i, steps) / steps);
			touch(dialer, i == 0 ? MotionEvent.ACTION_DOWN : i <= steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					cx + r * Math.sin(a), cy - r * Math.cos(a), 40);
		}
		idle();
	}

	@Test
	public void dragOnTheNapScreenSetsTheNapMinutes() {
		Context ctx = RuntimeEnvironment.getApplication();
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		// as the alarm type screen starts a new nap (type 2003)
		BaseActivity.startWithAlarmType(sender, AlarmConfigActivity.class, -1, 2003);
		// The built activity receives the intent startWithAlarmType would have started, so it
		// reads the same extras.
		Activity nap = Robolectric.buildActivity(AlarmConfigActivity.class,
				shadowOf(sender).getNextStartedActivity()).setup().get();
		idle();
		DTDialer dialer = (DTDialer) nap.findViewById(R.id.dialer);

		// from the new nap's half hour back to a quarter hour
		dragOnRing(dialer, 0.5f, 0.25f);
		nap.findViewById(R.id.positive_button).performClick();
		idle();

		assertEquals(1, AlarmStore.getAlarms(ctx).size());
		long minutes = AlarmStore.getTimeUntilNextAlarm(ctx) / 60000;
		// Half an hour dragged to a quarter should save 15 minutes; 14 is allowed because time
		// passes before the query and the division floors.
		assertTrue("nap in " + minutes + " min", minutes >= 14 && minutes <= 15);
	}

	@Test
	public void dragStopsAtTheTopAndFollowsTheBar() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DTDialer dialer = new DTDialer(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(dialer, new FrameLayout.LayoutParams(400, 400));
		activity.setContentView(root);
		idle();
		dialer.setListener(new DTDialer.OnDialListener() {
			public void onTouchStart(DTDialer d, float p) { calls.add("start " + Math.round(p * 60)); }
			public void onProgressChanged(DTDialer d, float p) { }
			public void onTouchEnd(DTDialer d, float p) { calls.add("end " + Math.round(p * 60)); }
		});
		dialer.setOrientation(0);
		// The minimum of 1/59 rounds to 1 when multiplied by 60 in the listener.
		dialer.setMinProgress(1 / 59.0f);
		dialer.setProgress(10 / 60f);

		// back over the top: held at the minimum, it does not wrap round to 60
		dragOnRing(dialer, 10 / 60f, -0.05f);
		assertEquals("[start 10, end 1]", calls.toString());

		// landscape: the bar, with its handle 64 px below the middle; the value follows x
		dialer.setOrientation(1);
		idle();
		dialer.setProgress(0.5f);
		calls.clear();
		// The drag moves from x 200 to x 300, taking the progress from 0.5 to 0.75 (30 to 45 in
		// sixtieths), so 100 px covers a quarter on this bar.
		touch(dialer, MotionEvent.ACTION_DOWN, 200, 258, 50);
		touch(dialer, MotionEvent.ACTION_MOVE, 250, 258, 50);
		touch(dialer, MotionEvent.ACTION_MOVE, 300, 258, 50);
		touch(dialer, MotionEvent.ACTION_UP, 300, 258, 0);
		assertEquals("[start 30, end 45]", calls.toString());
	}
}
