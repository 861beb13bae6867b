package com.valreVel.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time picker's wheels: a drag or a fling ends on a whole item, and that item is what
 * getSelectedItemPosition (read by TimePickerFragment) returns.
 */
@RunWith(RobolectricTestRunner.class)
public class DTInfiniteSpinnerTest {

	static final int ROW = 50;

	/** 60 rows of ROW px, endless like the minute wheel. */
	static class Rows extends BaseAdapter implements DTInfiniteSpinner.InfiniteAdapter {
		boolean infinite;
		Rows(boolean infinite) { this.infinite = infinite; }
		public boolean isInfinite() { return infinite; }
		public int getCount() { return 60; }
		public Object getItem(int i) { return i; }
		public long getItemId(int i) { return i; }
		public View getView(int i, View old, ViewGroup parent) {
			View v = old != null ? old : new View(parent.getContext());
			v.setMinimumHeight(ROW);
			return v;
		}
	}

	DTInfiniteSpinner spinner;
	float lastReported = Float.NaN;
	long t;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		spinner = new DTInfiniteSpinner(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(spinner, new FrameLayout.LayoutParams(200, 7 * ROW));
		activity.setContentView(root);
		spinner.setSpinnerListener(new DTInfiniteSpinner.SpinnerListener() {
			public void onPositionChanged(float p) { lastReported = p; }
		});
		t = SystemClock.uptimeMillis();
	}

	/**
	 * The display's draw passes (Robolectric draws no frames itself), about one per 16 ms: the
	 * spinner times its motion with System.currentTimeMillis. Stops once the wheel stands still.
	 */
	void settle() throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 7 * ROW, Bitmap.Config.ARGB_8888));
		float before = Float.NaN;
		for (int i = 0; i < 500; i++) {
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			spinner.draw(canvas);
			float p = spinner.scrollPosition;
			if (p == before && p == Math.round(p))
				return;
			before = p;
		}
	}

	void touch(int action, float y, long at) {
		MotionEvent e = MotionEvent.obtain(t, at, action, 100, y, 0);
		spinner.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A slow drag: down, moves in steps, a pause, then up at the same place (no fling). */
	void drag(float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		t = now;
		touch(MotionEvent.ACTION_DOWN, fromY, now);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 10, now + 50 * i);
		touch(MotionEvent.ACTION_MOVE, toY, now + 900);
		touch(MotionEvent.ACTION_UP, toY, now + 1000);
	}

	@Test
	public void dragSnapsToTheNearestWholeItem() throws Exception {
		spinner.setAdapter(new Rows(true));
		spinner.setSelection(30);
		settle();

		// up by 2.4 rows: the wheel settles on 32, and the listener hears the settled value
		drag(300, 300 - 2.4f * ROW);
		settle();
		assertEquals(32, spinner.getSelectedItemPosition());
		assertEquals(32f, lastReported, 0.001f);

		// down by 33.6 rows on an endless wheel: it goes below 0 (TimePickerFragment wraps it)
		drag(20, 20 + 33.6f * ROW);
		settle();
		assertEquals(-2, spinner.getSelectedItemPosition());
	}

	@Test
	public void flingEndsOnAWholeItemAndFiniteWheelBouncesBack() throws Exception {
		spinner.setAdapter(new Rows(true));
		spinner.setSelection(10);
		settle();
		long now = SystemClock.uptimeMillis();
		t = now;
		touch(MotionEvent.ACTION_DOWN, 300, now);
		for (int i = 1; i <= 5; i++)
			touch(MotionEvent.ACTION_MOVE, 300 - 40 * i, now + 10 * i);
		touch(MotionEvent.ACTION_UP, 100, now + 60);
		settle();
		float p = lastReported;
		assertTrue("moved on from 10: " + p, p > 12);
		assertEquals(Math.round(p), p, 0.0001f);
		assertEquals(Math.round(p), spinner.getSelectedItemPosition());

		// a finite wheel (AM/PM has 2 rows) cannot be left past its last row
		spinner.setAdapter(new Rows(false) { public int getCount() { return 2; } });
		spinner.setSelection(0);
		settle();
		drag(300, 300 - 3 * ROW);
		settle();
		assertEquals(1, spinner.getSelectedItemPosition());
	}
}
