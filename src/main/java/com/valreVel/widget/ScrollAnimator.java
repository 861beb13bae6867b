/*
 * Runs a time-based animation in two phases. start records the phase lengths and the clock. Each
 * update adds the elapsed milliseconds to the first phase until it is full, then to the second.
 * getInterpolatedValue maps the second phase's progress through the interpolator. The first phase
 * gives no value of its own: during it the output is the interpolation of startOffset/totalLength,
 * which is 0 because start sets startOffset to 0. The interpolator stays null until start or
 * setInterpolator sets it.
 */
package com.valreVel.widget;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ScrollAnimator {

	protected float startOffset;
	protected float firstPhase, secondPhase;
	protected float frameDelta;
	protected float firstPhaseLength, secondPhaseLength, totalLength;
	protected int mode;

	protected Interpolator interpolator;

	protected double lastTime = -1;
	protected float maxFrameDelta = 100;

	/**
	 * Lengths are in milliseconds, since update adds elapsed time. With no acceleration length the
	 * second phase starts at once; otherwise its fields stay empty until the first phase ends.
	 */
	protected void start(float length, float accelerationLength, int mode) {
		firstPhase = 0;
		firstPhaseLength = accelerationLength;

		if (firstPhaseLength > 0) {
			startOffset = 0;
			totalLength = length;
			secondPhase = 0;
			secondPhaseLength = 0;
		} else {
			startOffset = 0;
			totalLength = length;
			secondPhase = 0;
			secondPhaseLength = length;
		}

		this.mode = mode;
		interpolator = new DecelerateInterpolator();
		lastTime = System.currentTimeMillis();
	}

	// advances the animation by the time elapsed since the last call
	public void update() {

		// Elapsed time is clamped to 1..maxFrameDelta ms. A 500 ms stall therefore advances only
		// 100 ms, and a second call in the same millisecond still advances 1 ms.
		frameDelta = Math.max(
				1,
				Math.min(maxFrameDelta, (float) (System.currentTimeMillis() - lastTime)));
		lastTime = System.currentTimeMillis();

		if (firstPhase < firstPhaseLength) {
			firstPhase += frameDelta;
			firstPhase = Math.min(firstPhase, firstPhaseLength);

			// On the frame the first phase fills, the second phase is armed from startOffset with
			// the full totalLength. Time left over from that frame is not carried into the second
			// phase.
			if (firstPhase >= firstPhaseLength) {
				secondPhase = startOffset;
				secondPhaseLength = totalLength;
			}
		} else if (secondPhase < secondPhaseLength) {
			secondPhase += frameDelta;
			secondPhase = Math.min(secondPhase, secondPhaseLength);
		}
	}

	/**
	 * Before start, or after a start with zero lengths, every field is 0, so this is already true.
	 */
	public boolean isFinished() {
		return (firstPhase >= firstPhaseLength && secondPhase >= secondPhaseLength);
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * Example: secondPhase 50 of 200 gives getInterpolation(0.25). With the default
	 * DecelerateInterpolator that is 1-(1-0.25)^2 = 0.4375. With every length 0 the method returns
	 * 1 without touching the interpolator.
	 */
	public float getInterpolatedValue() {
		if (secondPhaseLength > 0) {
			return interpolator.getInterpolation(secondPhase
					/ secondPhaseLength);
		} else if (totalLength > 0) {
			return interpolator.getInterpolation(startOffset / totalLength);
		}
		else
			return 1.0f;
	}
}
