package com.valreVel.widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The on/off switch of the alarm rows and settings: a tap asks the listener first, flips only
 * when it agrees and then tells it; setting the state from code tells nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class DTToggleButtonTest {

	@Test
	public void tapAsksListenerThenFlipsAndTells() {
		final DTToggleButton toggle = new DTToggleButton(RuntimeEnvironment.getApplication());
		final List<String> calls = new ArrayList<String>();
		final boolean[] allow = { false };
		toggle.setToggleListener(new DTToggleButton.ToggleListener() {
			@Override
			public boolean onToggleRequested(DTToggleButton button) {
				calls.add("requested:" + button.isChecked());
				return allow[0];
			}
			@Override
			public void onToggled(DTToggleButton button) {
				calls.add("toggled:" + button.isChecked());
			}
		});

		toggle.performClick();
		assertFalse(toggle.isChecked());

		allow[0] = true;
		toggle.performClick();
		assertTrue(toggle.isChecked());

		toggle.setChecked(false);
		assertEquals("[requested:false, requested:false, toggled:true]", calls.toString());
	}
}
