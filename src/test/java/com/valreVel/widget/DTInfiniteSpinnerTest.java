package com.valreVel.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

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
	long t;

	@Before
	public void setUp() throws InterruptedException {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
		// as AlarmConfigActivity starts the picker for a time
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		// a fixed alarm time: a new AlarmConfig's minute follows the clock, and the wheels' wrap
		// detection starts from it
		AlarmConfig config = new AlarmConfig();
		ReflectionHelpers.setField(config, "mHour", 19);
		ReflectionHelpers.setField(config, "mMin", 5);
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
		for (int i = 0; i < 500; i++) {
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			boolean still = true;
			for (int w = 0; w < 3; w++) {
				wheels[w].draw(new Canvas(Bitmap.createBitmap(wheels[w].getWidth(), wheels[w].getHeight(), Bitmap.Config.ARGB_8888)));
				float p = wheels[w].scrollPosition;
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
		item.measure(View.MeasureSpec.makeMeasureSpec(wheel.getWidth(), View.MeasureSpec.EXACTLY), 0);
		return item.getMeasuredHeight();
	}

	/** A touch event now, then the given time passes. */
	void touch(DTInfiniteSpinner wheel, int action, float y, long pause) {
		if (action == MotionEvent.ACTION_DOWN)
			t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, wheel.getWidth() / 2, y, 0);
		wheel.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pause));
	}

	/** A slow drag by a number of rows (up is positive): moves, a pause, then up in place. */
	void drag(DTInfiniteSpinner wheel, float rows) throws InterruptedException {
		float from = rows > 0 ? wheel.getHeight() - 5 : 5;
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
		assertEquals(Math.round(p), p, 0f);

		// the AM/PM wheel has two rows: dragged three rows up, it comes back to PM
		drag(amPm, 3);
		assertEquals(1, amPm.getSelectedItemPosition());
		assertTrue(set()[0] >= 12);
	}
}
