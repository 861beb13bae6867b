package com.valreVel.widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An animation started again with an acceleration phase, after one that ran to its end, begins
 * at its start value.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollAnimatorTest {

	@Test
	public void restartWithAccelerationBeginsAtStart() {
		ScrollAnimator flip = new ScrollAnimator();
		flip.start(100f, 50f, 0);
		// each update advances at least 1 ms
		for (int i = 0; i < 200; i++)
			flip.update();
		assertTrue(flip.isFinished());
		assertEquals(1f, flip.getInterpolatedValue(), 0f);

		flip.start(100f, 50f, 0);
		assertEquals(0f, flip.getInterpolatedValue(), 0f);
	}
}
