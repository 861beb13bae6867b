/*
 * Tests the clock page of the launcher screen: which clock style it shows, how the clock icon
 * switches and stores the style, and that the analog clock draws and points its alarm hands at the
 * next alarm. launch waits for the delayed clock swap, and shownClock insists that exactly one
 * clock in the container is visible. alarmHands reads the analog clock's target hand values
 * through reflection. drawnPixels polls real native drawing until the face shows up.
 */
package com.valreVel.alarmClock;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.DTDirectionalViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valreVel.util.Prefs;
import com.valreVel.widget.AnalogClockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.valreVel.alarmClock.AlarmListActivityTest.idle;

/**
 * The clock page of the launcher screen: the analog or the flip clock as AlarmPrefs says, the
 * switch with the clock icon kept there, and the analog clock's alarm hands on the next alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockViewFragmentTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Prefs.cache.clear();
	}

	private static AlarmListActivity launch() {
		AlarmListActivity activity = AlarmListActivityTest.launch();
		// the clock view is swapped in 199 ms after the fragment's view is made
		idle(500);
		return activity;
	}

	/** The one clock view shown in the fragment's container. */
	private static View shownClock(AlarmListActivity activity) {
		// The container is found by the numeric id 666666 inside the fragment's view.
		ViewGroup container = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("ClockView")
				.getView().findViewById(666666);
		View shown = null;
		// Fails on no visible child as well as on two, so a half-finished swap between clocks is
		// caught.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertNull("two clocks shown", shown);
				shown = container.getChildAt(i);
			}
		}
		assertNotNull("no clock shown", shown);
		return shown;
	}

	private static int[] alarmHands(AnalogClockView clock) throws Exception {
		// Reads the private fields handAnimator, finalHour and finalMinute by reflection; renaming
		// them breaks this test only when it runs, not when it compiles. An hour of -1 means no
		// alarm hands.
		Field f = AnalogClockView.class.getDeclaredField("handAnimator");
		f.setAccessible(true);
		Object hands = f.get(clock);
		Field h = hands.getClass().getDeclaredField("finalHour");
		Field m = hands.getClass().getDeclaredField("finalMinute");
		h.setAccessible(true);
		m.setAccessible(true);
		return new int[] { h.getInt(hands), m.getInt(hands) };
	}

	@Test
	public void showsTheStoredClockAndKeepsTheSwitch() {
		AlarmPrefs.setClockTheme(app, 1);
		// The minute is read before and after the launch, so a minute turning over in between does
		// not fail the test.
		String minuteBefore = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
		AlarmListActivity activity = launch();
		View flip = shownClock(activity);
		assertNull(flip.findViewById(R.id.analog_clock));
		ViewGroup minutes = (ViewGroup) flip.findViewById(R.id.minutes_layout);
		String shownMinute = ((TextView) minutes.findViewById(R.id.first_digit)).getText().toString()
				+ ((TextView) minutes.findViewById(R.id.second_digit)).getText();
		// the minute at the start, or the next one if the clock turned meanwhile
		String minuteNow = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
		assertTrue(shownMinute, shownMinute.equals(minuteBefore) || shownMinute.equals(minuteNow));

		// to the clock page, then the clock icon switches the style
		activity.findViewById(R.id.clockIcon).performClick();
		idle(1000);
		activity.findViewById(R.id.clockIcon).performClick();
		idle(1000);
		assertNotNull(shownClock(activity).findViewById(R.id.analog_clock));
		// The switch is stored, and the theme goes from 1 to 0.
		assertEquals(0, AlarmPrefs.getClockTheme(app));

		// the next-alarm bar leads back to the list
		activity.findViewById(R.id.next_alarm).performClick();
		idle(1000);
		// Page 0 of the base pager is the list.
		assertEquals(0, ((DTDirectionalViewPager) activity.findViewById(R.id.base_pager)).getCurrentItem());

		// kept: the next start shows the analog clock straight away
		assertNotNull(shownClock(launch()).findViewById(R.id.analog_clock));
	}

	/** Pixels the clock draws, once its bitmaps have loaded in the background (up to about 10 s). */
	private static int drawnPixels(View clock) throws InterruptedException {
		// Every fourth pixel in each direction is sampled and counted when not transparent.
		// Polling stops at 200 tries of 20 ms sleep plus 30 ms idle each, or once the count
		// reaches width squared over 64. For a 400-pixel-wide clock that is 2500 of the 10000
		// sampled points.
		Bitmap b = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
		int n = 0;
		for (int i = 0; i < 200 && n < clock.getWidth() * clock.getWidth() / 64; i++) {
			Thread.sleep(20);
			idle(30);
			// The bitmap is erased before each draw, so pixels left from an earlier try are not
			// counted again.
			b.eraseColor(Color.TRANSPARENT);
			clock.draw(new Canvas(b));
			n = 0;
			for (int y = 0; y < b.getHeight(); y += 4)
				for (int x = 0; x < b.getWidth(); x += 4)
					if (Color.alpha(b.getPixel(x, y)) > 0)
						n++;
		}
		return n;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void analogClockDrawsAgainAfterReattach() throws Exception {
		AlarmPrefs.setClockTheme(app, 0);
		AlarmListActivity activity = launch();
		View shown = shownClock(activity);
		AnalogClockView clock = (AnalogClockView) shown.findViewById(R.id.analog_clock);
		int face = clock.getWidth() * clock.getWidth() / 64;
		assertTrue(drawnPixels(clock) >= face);

		// its fade-in over, taken out of the window and put back at the same size
		ViewGroup container = (ViewGroup) shown.getParent();
		// Ending the fade-in first keeps a mid-animation alpha from affecting the count; the
		// remove and add then detach and reattach the view at the same size, and idle(0) runs the
		// work that posts.
		shown.clearAnimation();
		container.removeView(shown);
		container.addView(shown);
		idle(0);
		assertTrue(drawnPixels(clock) >= face);
	}

	@Test
	public void analogAlarmHandsShowTheNextAlarm() throws Exception {
		AlarmPrefs.setClockTheme(app, 0);
		AlarmListActivity activity = launch();
		AnalogClockView clock = (AnalogClockView) shownClock(activity).findViewById(R.id.analog_clock);
		// the default alarms are off: no alarm hands
		assertEquals(-1, alarmHands(clock)[0]);

		AlarmListFragment list = (AlarmListFragment) activity.getSupportFragmentManager().findFragmentByTag("AlarmList");
		// Enables the first listed alarm, so a next enabled alarm exists.
		list.getListView().getChildAt(0).findViewById(R.id.alarm_toggle).performClick();
		idle(0);
		AlarmConfig next = AlarmStore.getNextEnabledAlarm(app);
		int[] hands = alarmHands(clock);
		// The analog dial takes the hour modulo 12; for example, an alarm at 14:30 gives hands at
		// 2 and 30.
		assertEquals(next.mHour % 12, hands[0]);
		assertEquals(next.mMin, hands[1]);
	}
}
