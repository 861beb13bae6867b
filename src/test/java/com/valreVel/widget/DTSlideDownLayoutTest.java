package com.valreVel.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ringing screen's dismiss slider: released after a drag that made it two thirds of the
 * display high it slides out; after a short drag it slides back and says so once it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class DTSlideDownLayoutTest {

	final List<String> calls = new ArrayList<String>();

	DTSlideDownLayout slider() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		DTSlideDownLayout slider = new DTSlideDownLayout(activity);
		slider.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		root.addView(slider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		slider.setListener(new DTSlideDownLayout.OnSlideListener() {
			public void onSlideOut(View view) { calls.add("out"); }
			public void onSlideBack(View view) { calls.add("back"); }
		});
		return slider;
	}

	void drag(DTSlideDownLayout slider, int distance) {
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 4; i++) {
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 10 + distance * i / 4, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}

	@Test
	public void longDragSlidesOutShortDragSlidesBack() {
		DTSlideDownLayout slider = slider();
		int displayHeight = slider.getResources().getDisplayMetrics().heightPixels;

		drag(slider, displayHeight / 4);
		assertEquals("[]", calls.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, slider.getPaddingTop());
		assertEquals("[back]", calls.toString());

		calls.clear();
		drag(slider, displayHeight * 3 / 4);
		assertEquals("[out]", calls.toString());
	}
}
