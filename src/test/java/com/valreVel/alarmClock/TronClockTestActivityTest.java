/*
 * Checks that TronClockTestActivity is declared so the package manager resolves it, and that once
 * set up its content view's first child is a TronClockView.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.valreVel.widget.TronClockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TronClockTestActivityTest {

	@Test
	public void showsTronClockLayout() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TronClockTestActivity.class);
		// A null here means the package manager does not know the activity, so starting it would
		// fail.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		TronClockTestActivity activity = Robolectric.buildActivity(TronClockTestActivity.class, intent).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof TronClockView);
	}
}
