/*
 * Pins VolumeCurve.exponentialCurve at its ends: 0 at 0 and (e-1)/e ≈ 0.632 at 1. It also checks
 * that the midpoint lies below half the top, so the curve rises slowly at first.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VolumeCurveTest {

	@Test
	public void fadeInCurveRisesFromSilenceToItsTop() {
		assertEquals(0f, VolumeCurve.exponentialCurve(0f), 1e-6f);
		assertEquals((Math.E - 1) / Math.E, VolumeCurve.exponentialCurve(1f), 1e-6f);
		assertTrue(VolumeCurve.exponentialCurve(0.5f) < 0.5f * VolumeCurve.exponentialCurve(1f));
	}
}
