package com.valreVel.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nap dialer as AlarmAddEditNapFragment sets it up: dragging the handle reports the progress in
 * hours (the screen takes Math.round(progress * 60) as the nap minutes) through OnDialListener.
 */
@RunWith(RobolectricTestRunner.class)
public class DTDialerTest {

	DTDialer dialer;
	List<String> calls = new ArrayList<String>();
	long t;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialer = new DTDialer(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(dialer, new FrameLayout.LayoutParams(400, 400));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		dialer.setListener(new DTDialer.OnDialListener() {
			public void onTouchStart(DTDialer d, float p) { calls.add("start " + Math.round(p * 60)); }
			public void onProgressChanged(DTDialer d, float p) { }
			public void onTouchEnd(DTDialer d, float p) { calls.add("end " + Math.round(p * 60)); }
		});
	}

	void touch(int action, double x, double y, long at) {
		MotionEvent e = MotionEvent.obtain(t, at, action, (float) x, (float) y, 0);
		dialer.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags along the ring (radius 165 around 200,200) from one angle to another, in turns. */
	void dragOnRing(float from, float to) {
		t = SystemClock.uptimeMillis();
		int steps = 20;
		for (int i = 0; i <= steps; i++) {
			double a = 2 * Math.PI * (from + (to - from) * i / steps);
			touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					200 + 165 * Math.sin(a), 200 - 165 * Math.cos(a), t + 40 * i);
		}
		double a = 2 * Math.PI * to;
		touch(MotionEvent.ACTION_UP, 200 + 165 * Math.sin(a), 200 - 165 * Math.cos(a), t + 40 * steps + 40);
	}

	@Test
	public void draggingTheHandleSetsTheNapMinutes() {
		// a new nap, portrait: ring, handle drawn, at least one minute
		dialer.setOrientation(0);
		dialer.setIndicatorMode(100);
		dialer.setMinProgress(1 / 59.0f);
		dialer.setProgress(10 / 60f);

		// from 10 minutes clockwise to 3 o'clock: a quarter hour
		dragOnRing(10 / 60f, 0.25f);
		assertEquals("[start 10, end 15]", calls.toString());
		assertEquals(0.25f, dialer.getProgress(), 0.01f);

		// back over the top: pinned at the minimum, it does not wrap round to 60
		calls.clear();
		dragOnRing(0.25f, -0.05f);
		assertEquals("[start 15, end 1]", calls.toString());

		// landscape: the bar, where the handle sits below the middle at 90% of the 64 px offset
		dialer.setOrientation(1);
		shadowOf(Looper.getMainLooper()).idle();
		dialer.setProgress(0.5f);
		calls.clear();
		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 200, 200 + 58, t);
		touch(MotionEvent.ACTION_MOVE, 250, 200 + 58, t + 50);
		touch(MotionEvent.ACTION_MOVE, 300, 200 + 58, t + 100);
		touch(MotionEvent.ACTION_UP, 300, 200 + 58, t + 150);
		assertEquals("[start 30, end 45]", calls.toString());
	}
}
