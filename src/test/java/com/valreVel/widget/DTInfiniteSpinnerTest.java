/*
 * Tests the time picker's wheels inside a StartTimeActivity started as AlarmConfigActivity would
 * start it, in 12-hour mode with a fixed 19:05 alarm. The wheels move only as they are drawn and
 * time their motion by the wall clock. So settle() repeats real 16 ms sleeps, looper advances and
 * draws by hand until every wheel's scrollPosition is whole and unchanged, and every gesture
 * helper ends with it. Results come from getSelectedItemPosition, which can go below 0 on the
 * minute wheel, or from the result intent that Set fills in.
 */
package com.valreVel.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.valreVel.alarmClock.AlarmConfig;
import com.valreVel.alarmClock.BaseActivity;
import com.valreVel.alarmClock.R;
import com.valreVel.alarmClock.StartTimeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time picker's wheels: a drag or a fling ends on a whole item, and that item is the value
 * TimePickerFragment reads when Set is pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class DTInfiniteSpinnerTest {

	Activity picker;
	DTInfiniteSpinner hours, minutes, amPm;
	long downTime;

	@Before
	public void setUp() throws InterruptedException {
		// Puts the system in 12-hour time, so the picker shows the AM/PM wheel these tests use.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
		// as AlarmConfigActivity starts the picker for a time
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		// a fixed alarm time: a new AlarmConfig's minute follows the clock, and the wheels' wrap
		// detection starts from it
		AlarmConfig config = new AlarmConfig();
		// setField writes the private fields by name, skipping any setter; if a field is renamed,
		// this fails only when the test runs.
		ReflectionHelpers.setField(config, "mHour", 19);
		ReflectionHelpers.setField(config, "mMin", 5);
		// The intent captured by shadowOf(sender) is then replayed into the built picker, so the
		// picker reads the same config extras.
		BaseActivity.startForResultWithConfigFlags(sender, StartTimeActivity.class, config, 1004, 0);
		picker = Robolectric.buildActivity(StartTimeActivity.class,
				shadowOf(sender).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		hours = (DTInfiniteSpinner) picker.findViewById(R.id.roller_hours);
		minutes = (DTInfiniteSpinner) picker.findViewById(R.id.roller_mins);
		amPm = (DTInfiniteSpinner) picker.findViewById(R.id.roller_am);
		settle();
	}

	/**
	 * The display's draw passes (Robolectric draws no frames itself), about one per 16 ms: the
	 * wheels time their motion with System.currentTimeMillis. Stops once all stand still.
	 */
	void settle() throws InterruptedException {
		DTInfiniteSpinner[] wheels = { hours, minutes, amPm };
		float[] before = new float[3];
		// After 500 passes, about 8 s, it returns without failing even if a wheel is still moving.
		for (int i = 0; i < 500; i++) {
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			boolean still = true;
			for (int w = 0; w < 3; w++) {
				// Drawing is what steps each wheel's motion, so each wheel is drawn onto a
				// throwaway bitmap of its own size.
				wheels[w].draw(new Canvas(Bitmap.createBitmap(wheels[w].getWidth(), wheels[w].getHeight(), Bitmap.Config.ARGB_8888)));
				float p = wheels[w].scrollPosition;
				// A wheel is still only if it is unchanged since the last pass and on a whole row.
				// i > 0 is needed because before starts at 0, which would match a wheel resting on
				// row 0 in the first pass.
				still &= p == before[w] && p == Math.round(p);
				before[w] = p;
			}
			if (still && i > 0)
				return;
		}
	}

	/** Height of one row of the wheel, as the wheel measures its items. */
	static int row(DTInfiniteSpinner wheel) {
		View item = wheel.getAdapter().getView(0, null, wheel);
		// A height spec of 0 is UNSPECIFIED, so the row measures to its own height at the wheel's
		// width.
		item.measure(View.MeasureSpec.makeMeasureSpec(wheel.getWidth(), View.MeasureSpec.EXACTLY), 0);
		return item.getMeasuredHeight();
	}

	/** A touch event now, then the given time passes. */
	void touch(DTInfiniteSpinner wheel, int action, float y, long pause) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, wheel.getWidth() / 2, y, 0);
		wheel.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pause));
	}

	/** A slow drag by a number of rows (up is positive): moves, a pause, then up in place. */
	void drag(DTInfiniteSpinner wheel, float rows) throws InterruptedException {
		// The stroke starts 5 px inside the edge it moves away from, so it stays on the wheel: an
		// upward drag starts at the bottom.
		float from = rows > 0 ? wheel.getHeight() - 5 : 5;
		// For example, 2.4 rows of 100 px give a step of -24 px, so the ten moves add up to -240
		// px.
		float step = -rows * row(wheel) / 10;
		touch(wheel, MotionEvent.ACTION_DOWN, from, 50);
		for (int i = 1; i <= 10; i++)
			touch(wheel, MotionEvent.ACTION_MOVE, from + step * i, i < 10 ? 50 : 450);
		touch(wheel, MotionEvent.ACTION_MOVE, from + step * 10, 100);
		touch(wheel, MotionEvent.ACTION_UP, from + step * 10, 0);
		settle();
	}

	int[] set() {
		picker.findViewById(R.id.positive_button).performClick();
		// -1 shows up when an extra is missing from the result.
		return new int[] { shadowOf(picker).getResultIntent().getIntExtra("HourOfDay", -1),
				shadowOf(picker).getResultIntent().getIntExtra("Minute", -1) };
	}

	@Test
	public void dragsSnapToWholeMinutesThatSetReads() throws InterruptedException {
		hours.setSelection(19);
		amPm.setSelection(1);
		minutes.setSelection(5);
		settle();

		// up by 2.4 rows: 07
		drag(minutes, 2.4f);
		assertEquals(7, minutes.getSelectedItemPosition());
		// down by 7.6 rows, below 00: the minute reads 59, and the hour goes back one
		drag(minutes, -7.6f);
		assertEquals(-1, minutes.getSelectedItemPosition());
		int[] time = set();
		assertEquals(18, time[0]);
		assertEquals(59, time[1]);
	}

	@Test
	public void flingEndsOnAWholeMinuteAndAmPmStopsAtItsLastRow() throws InterruptedException {
		minutes.setSelection(10);
		amPm.setSelection(0);
		settle();
		// a quick upward fling, as GestureDetector reports it (Robolectric's velocity tracking
		// depends on what earlier tests left in its pool)
		minutes.onFling(null, null, 0f, -2000f);
		settle();
		float p = minutes.scrollPosition;
		assertTrue("moved on from 10: " + p, p > 12);
		// A delta of 0 means the wheel rests on exactly a whole row.
		assertEquals(Math.round(p), p, 0f);

		// the AM/PM wheel has two rows: dragged three rows up, it comes back to PM
		drag(amPm, 3);
		assertEquals(1, amPm.getSelectedItemPosition());
		assertTrue(set()[0] >= 12);
	}

	/** A wheel whose adapter is cleared, or set to an empty list, draws without throwing. */
	@Test
	public void clearedOrEmptyAdapterDraws() throws InterruptedException {
		hours.setAdapter(null);
		// The only check is that settle's draws do not throw with no adapter, and then with an
		// empty one.
		settle();
		hours.setAdapter(new ArrayAdapter<String>(picker, R.layout.time_picker_slider_item, R.id.digits, new ArrayList<String>()));
		settle();
	}

	/**
	 * A wheel of 30 px red rows 10 px apart, 300 px tall, on row 10: rows above and below lie
	 * alike, also when the adapter makes a fresh view for each row instead of reusing one.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowsAboveKeepTheSpacingOfRowsBelow() {
		DTInfiniteSpinner wheel = new DTInfiniteSpinner(picker);
		wheel.setAdapter(new InfiniteRows());
		wheel.setExtraItemSpacing(10);
		FrameLayout root = new FrameLayout(picker);
		root.addView(wheel, new FrameLayout.LayoutParams(100, 300));
		picker.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		// The first draw lets the wheel place its rows before setSelection moves it to row 10.
		wheel.draw(new Canvas(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)));
		wheel.setSelection(10);
		Bitmap b = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(b));
		// row 10 covers y 135..164
		for (int d = 0; d < 135; d++)
			assertEquals("150 + " + d, b.getPixel(50, 150 + d), b.getPixel(50, 149 - d));
		assertEquals(Color.RED, b.getPixel(50, 150));
		// y 90 lies in the gap between row 8 (55..84) and row 9 (95..124).
		assertEquals(Color.TRANSPARENT, b.getPixel(50, 90));
	}

	/**
	 * getView ignores old and makes a fresh 30 px red View on each call, which is the case the
	 * test names; getItem and getItemId echo the position.
	 */
	static class InfiniteRows extends BaseAdapter implements DTInfiniteSpinner.InfiniteAdapter {
		public boolean isInfinite() { return true; }
		public int getCount() { return 1; }
		public Object getItem(int i) { return i; }
		public long getItemId(int i) { return i; }
		public View getView(int i, View old, ViewGroup parent) {
			View v = new View(parent.getContext());
			v.setMinimumHeight(30);
			v.setBackgroundColor(Color.RED);
			return v;
		}
	}
}
