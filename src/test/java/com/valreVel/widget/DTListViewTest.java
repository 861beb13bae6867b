/*
 * Exercises DTListView with native graphics so pixels can be read. scrolledList builds a 200x300
 * list of 30 white 50 px rows parked on row 10, optionally with a pull header, and draw renders
 * the list into a bitmap. White rows make shading easy to spot: any pixel whose red channel is
 * below 0xff is shadow. touch sends single events whose down and event times are both now, and it
 * does not advance the looper.
 */
package com.valreVel.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edge shadows that the list screens ask for with setShadowVisibility: drawn at an edge with
 * rows scrolled past it, not drawn at an edge switched off. The pull header opens only as a touch
 * moves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DTListViewTest {

	@Test
	public void shadowsShowAtEdgesWithHiddenRows() {
		DTListView list = scrolledList(null);

		// as BaseDTListFragment sets it: rows hidden above and below, both edges shaded
		list.setShadowVisibility(true, true);
		Bitmap b = draw(list);
		// Both edge pixel rows must be darkened while the middle stays pure white, so the shadow
		// is only at the edges.
		assertTrue(Color.red(b.getPixel(100, 0)) < 0xff);
		assertTrue(Color.red(b.getPixel(100, 299)) < 0xff);
		assertEquals(Color.WHITE, b.getPixel(100, 150));

		// as AlertDialog sets it: no bottom shadow
		list.setShadowVisibility(true, false);
		b = draw(list);
		assertTrue(Color.red(b.getPixel(100, 0)) < 0xff);
		// With the bottom edge switched off, the last pixel row keeps the plain row colour even
		// though rows lie below it.
		assertEquals(Color.WHITE, b.getPixel(100, 299));
	}

	/**
	 * A list with a pull header: a drag on the scrolled list scrolls it; back at the top, a new
	 * touch lower down leaves the header shut.
	 */
	@Test
	public void touchAtTopAfterAScrollDragLeavesHeaderShut() {
		DTListView list = scrolledList(90);
		// The finger moves up from 250 to 50, which drags the content toward later rows.
		touch(list, MotionEvent.ACTION_DOWN, 250);
		touch(list, MotionEvent.ACTION_MOVE, 150);
		touch(list, MotionEvent.ACTION_UP, 50);
		// Back at row 0 the header can open again; idle lets the pending layout run before the
		// next touch.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		touch(list, MotionEvent.ACTION_DOWN, 250);
		// A down alone must push nothing down: the first child still starts at the list's top.
		assertEquals(0, list.getChildAt(0).getTop());
	}

	/** 30 white rows of 200x50 in a 200x300 list scrolled to row 10, with a pull header that tall if given. */
	private static DTListView scrolledList(Integer headerHeight) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DTListView list = new DTListView(activity);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 30; }
			public Object getItem(int i) { return i; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View old, ViewGroup parent) {
				// Reuses old when given, and fixes every row at 200x50 in white.
				View v = old != null ? old : new View(parent.getContext());
				v.setLayoutParams(new AbsListView.LayoutParams(200, 50));
				v.setBackgroundColor(Color.WHITE);
				return v;
			}
		});
		if (headerHeight != null) {
			View header = new View(activity);
			header.setMinimumHeight(headerHeight);
			list.setPullHeader(header);
		}
		FrameLayout root = new FrameLayout(activity);
		root.addView(list, new FrameLayout.LayoutParams(200, 300));
		activity.setContentView(root);
		// Row 10 of 30 with six 50 px rows filling 300 px leaves 10 rows hidden above and 14
		// below.
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
