/*
 * Models a one-dimensional scroller in abstract position units. scrollBy moves it by pixel
 * offsets, and fling sets a velocity that update decays with friction. When a drag or fling ends,
 * the scroller either snaps toward a whole unit or bounces back inside [minPosition, maxPosition].
 * rawPosition carries the undamped motion; position is what clampWithOverscroll shows, with any
 * overshoot shrunk by overscrollRatio. update(dt) steps this state machine and the edge-glow fade
 * each frame, and isAnimating tells the caller whether another frame is needed.
 */
package com.valreVel.widget;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class ScrollPhysics {

	public enum ScrollState {
		INIT, IDLE, SCROLLING, BOUNCING_BACK, FLINGING, SNAPPING
	}

	private boolean snapEnabled = false;
	private boolean quickFlingEnabled = false;

	private ScrollState state = ScrollState.IDLE;

	// undamped position moved by scrolling and flinging
	private float rawPosition = 0;
	// the position which snapping is heading towards
	private float snapTarget = 0;
	// the position used for rendering
	private float position = 0;
	// the minimum position that the clock allows normally
	private float minPosition = 0;
	// the maximum position that the clock allows normally
	private float maxPosition = 0;
	// pixels per position unit
	private float pixelsPerUnit = 0;
	// how much to elongate when over-scrolling, relatively
	private float overscrollRatio = 0.25f;

	// velocity of fling in position units per second
	private float flingVelocity = 0;

	// when velocity reaches this level, fling switches to a snapping behavior
	// (units per second)
	private float snapThreshold = 0.05f;
	// when velocity reaches this level when over-scrolling, fling switches to a
	// bounce behavior
	private float flingStopThreshold = 4.5f;

	// how overscrolling is damped
	private float overscrollLimit = 0.9f;
	private float overscrollScale = 1f;

	// how quickly the scroll decelerates
	private final float baseFriction = 3.75f;
	private float friction = baseFriction;
	private float bounceStopThreshold = 1 / 8f;
	private float springStiffness = 4f;

	// rate of position change per millisecond, computed on each update
	private float velocity = 0;
	private float predictedOffset;

	private boolean overscrolling = false;
	private float overscrollDistance = 0;

	private boolean wasFlung = false;
	private float timeAtMin = 0, timeAtMax = 0;
	private float flingTimeWindow = 333;
	private double lastFlingTime = 0;

	private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);

	private float snapOffset = 0.33f;

	private float scrollScale = 1;
	private boolean showEdgeEffect = true;

	private RectF bounds = new RectF();
	private Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private LinearGradient edgeGradient = new LinearGradient(0.0f, 0.0f, 1f,
			0f, Color.argb(255, 0xac, 0xac, 0xac),
			Color.argb(192, 0xac, 0xac, 0xac),
			Shader.TileMode.CLAMP);

	private Matrix gradientMatrix = new Matrix();

	private float glowAlpha = 0;
	private float glowDuration = 266;
	private float glowHold = 0;

	/**
	 * pixelsPerUnit starts at 0 here, so setPixelsPerUnit must be called before scrollBy or fling,
	 * which both divide by it.
	 */
	public ScrollPhysics() {

	}

	public ScrollPhysics(float minPosition, float maxPosition,
			float pixelsPerUnit) {
		this.minPosition = minPosition;
		this.maxPosition = maxPosition;
		this.pixelsPerUnit = pixelsPerUnit;
	}

	/**
	 * With snapping on, flings hand over to a snap once they drop below 0.375 units/s. Without it
	 * they coast down to 0.05 units/s before going idle.
	 */
	public void setSnapEnabled(boolean enabled) {
		snapEnabled = enabled;
		if (snapEnabled) {
			snapThreshold = 0.375f;
		} else {
			snapThreshold = 1 / 20f;
		}
	}

	public float getMaxPosition() {
		return maxPosition;
	}

	public float getMinPosition() {
		return minPosition;
	}

	public void setPixelsPerUnit(float pixelsPerUnit) {
		this.pixelsPerUnit = pixelsPerUnit;
	}

	/**
	 * All three positions are reset together so that no pending snap target or stored overshoot
	 * pulls the view back. The current state is left unchanged.
	 */
	public void setPosition(float position) {
		this.position = position;
		rawPosition = this.position;
		snapTarget = this.position;
	}

	public void setMaxPosition(float maxPosition) {
		this.maxPosition = maxPosition;
	}

	public void setMinPosition(float minPosition) {
		this.minPosition = minPosition;
	}

	public void stopFling() {
		flingVelocity = 0;
	}

	/**
	 * Called when a drag ends. Returns true when it starts a bounce or a snap, and false while a
	 * fling runs or when it goes idle. Example: with snapping on and rawPosition 2.6 inside the
	 * bounds, the snap targets 3.
	 */
	public boolean settle() {
		if (state == ScrollState.FLINGING)
			return false;

		if (this.isOutOfBounds()) {
			state = ScrollState.BOUNCING_BACK;
			return true;
		} else if (snapEnabled) {
			state = ScrollState.SNAPPING;
			snapTarget = Math.round(rawPosition);
			return true;
		} else {
			state = ScrollState.IDLE;
		}
		return false;
	}

	public boolean nudgeUp() {
		// Moves the snap target by one unit, refused while bouncing or at the bound. A fractional
		// target stays fractional, but never passes the bound.
		if (state != ScrollState.BOUNCING_BACK && snapTarget < maxPosition) {
			snapTarget = Math.min(maxPosition, snapTarget + 1);
			state = ScrollState.SNAPPING;
			return true;
		}
		return false;
	}

	public boolean nudgeDown() {
		if (state != ScrollState.BOUNCING_BACK && snapTarget > minPosition) {
			snapTarget = Math.max(minPosition, snapTarget - 1);
			state = ScrollState.SNAPPING;
			return true;
		}
		return false;
	}

	/**
	 * velocity is in pixels per second and its sign is flipped. Example: 1200 px/s at 100 px per
	 * unit gives flingVelocity -12 units/s.
	 */
	public void fling(float velocity) {
		// With quick fling, only a fling within 999 ms of the previous one moves freely. Otherwise
		// it steps one whole unit: rawPosition 2.4 goes to ceil(1.4)=2 for positive velocity, or
		// floor(3.4)=3 for negative, clamped to the bounds.
		if (quickFlingEnabled) {
			if (System.currentTimeMillis() - lastFlingTime < 999) {
				state = ScrollState.FLINGING;
				flingVelocity = -velocity / pixelsPerUnit;
			} else {
				state = ScrollState.SNAPPING;
				if (velocity > 0) {
					snapTarget = (float) Math.ceil(rawPosition - 1);
				} else {
					snapTarget = (float) Math.floor(rawPosition + 1);
				}
				snapTarget = Math.max(minPosition, snapTarget);
				snapTarget = Math.min(maxPosition, snapTarget);
			}
		} else {
			state = ScrollState.FLINGING;
			flingVelocity = -velocity / pixelsPerUnit;
		}
		lastFlingTime = System.currentTimeMillis();
	}

	/**
	 * Example: maxPosition 5, raw 6, ratio 0.25 and scale 1 give a returned position of 5.25.
	 */
	public float scrollBy(float offset) {
		state = ScrollState.SCROLLING;
		rawPosition += offset / pixelsPerUnit;
		position = clampWithOverscroll(rawPosition);
		return position;
	}

	private boolean isOutOfBounds() {
		return (position > maxPosition || position < minPosition);
	}

	public boolean isScrolling() {
		return state == ScrollState.SCROLLING;
	}

	public void setFriction(float value) {
		// Example: a value of 2 gives a friction of 7.5 per second.
		friction = baseFriction * value;
	}

	// dt = delta in milliseconds
	public float update(float dt) {
		// velocity briefly holds the previous position; the last step of this method turns it into
		// units per millisecond.
		velocity = position;

		switch (state) {
		case SNAPPING:
			// Exponential approach: each frame covers springStiffness*dt/1000 of the remaining
			// gap, capped at the whole gap. At dt 16 ms that is 6.4%.
			float snapRate = Math.min(1, springStiffness * 0.001f * dt);

			rawPosition = rawPosition + snapRate * (snapTarget - rawPosition);
			position = clampWithOverscroll(rawPosition);

			if (Math.abs(rawPosition - snapTarget) < 0.01f) {
				rawPosition = snapTarget;
				position = clampWithOverscroll(rawPosition);
				state = ScrollState.IDLE;
			}
			break;

		case FLINGING:
			rawPosition = (float) (rawPosition + flingVelocity * 0.001 * dt);
			// The speed decays by a factor of 1 - friction*dt/1000 per frame, floored at 0. At dt
			// 16 ms with base friction that factor is 0.94.
			flingVelocity *= 1.0f - Math.min(1, friction * 0.001f * dt);

			position = clampWithOverscroll(rawPosition);

			// predictedOffset is the speed, in units per second, at which a snap spring would move
			// toward the next whole unit in the fling's direction. The first test below ends the
			// fling when the fling speed is within bounceStopThreshold of it.
			if (snapEnabled) {
				if (flingVelocity > 0) {
					predictedOffset = Math.min(1, springStiffness * 0.001f * dt)
							* (float) (Math.ceil(rawPosition) - rawPosition);
					predictedOffset /= dt * 0.001f;
				} else if (flingVelocity < 0) {
					predictedOffset = Math.min(1, springStiffness * 0.001f * dt)
							* (float) (Math.floor(rawPosition) - rawPosition);
					predictedOffset /= dt * 0.001f;
				}
			}

			// The fling ends if any of these holds: it is close to the snap spring's speed; it is
			// in bounds and slower than snapThreshold; it is overscrolling and slower than
			// flingStopThreshold; or its damped overshoot exceeds overscrollLimit*overscrollRatio,
			// which is 0.225 units.
			if ((snapEnabled
					&& !overscrolling
					&& Math.abs(flingVelocity - predictedOffset) < bounceStopThreshold)
					||
					// if not out of bounds and below snapThreshold
					(!overscrolling && Math.abs(flingVelocity) < snapThreshold)
					// if out of bounds and below flingStopThreshold
					|| (overscrolling && Math.abs(flingVelocity) < flingStopThreshold)
					// if an over-scrolling fling has travelled far enough
					|| overscrolling
					&& overscrollDistance > overscrollLimit * overscrollRatio) {

				if (isOutOfBounds()) {
					state = ScrollState.BOUNCING_BACK;
				} else {
					if (snapEnabled) {
						// A slow fling rounds rawPosition pushed snapOffset ahead: 2.7 moving up
						// gives round(3.03)=3, and 2.6 moving down gives round(2.27)=2. A faster
						// one targets the next whole unit in its direction.
						if (Math.abs(flingVelocity) < snapThreshold) {
							if (flingVelocity > 0) {
								snapTarget = rawPosition + snapOffset;
							} else {
								snapTarget = rawPosition - snapOffset;
							}
							snapTarget = (float) Math.round(snapTarget);
						} else {
							if (flingVelocity > 0) {
								snapTarget = (float) Math.ceil(rawPosition);
							} else if (flingVelocity < 0) {
								snapTarget = (float) Math.floor(rawPosition);
							}
						}
						state = ScrollState.SNAPPING;
					} else {
						state = ScrollState.IDLE;
					}
				}
				flingVelocity = 0;
			}

			break;

		// Each frame closes 10*dt/1000 of the gap to the crossed bound and finishes within 0.005
		// units. rawPosition follows the shown position so the damping is not applied a second
		// time.
		case BOUNCING_BACK:
			flingVelocity = 0;

			if (position < minPosition) {
				position += (minPosition - position)
						* Math.min(1, 10 * dt * 0.001f);
				rawPosition = position;

				if (Math.abs(position - minPosition) < 0.005f) {
					position = minPosition;
					rawPosition = position;
					state = ScrollState.IDLE;
				}
			} else if (position > maxPosition) {
				position += (maxPosition - position)
						* Math.min(1, 10 * dt * 0.001f);
				rawPosition = position;

				if (Math.abs(position - maxPosition) < 0.005f) {
					position = maxPosition;
					rawPosition = position;
					state = ScrollState.IDLE;
				}
			} else {
				rawPosition = position;
				state = ScrollState.IDLE;
			}

			break;
		}

		if (position <= minPosition)
			timeAtMin = 0;
		else
			timeAtMin += dt;

		if (position >= maxPosition)
			timeAtMax = 0;
		else
			timeAtMax += dt;

		// glowAlpha counts milliseconds: it rises to at most glowDuration (266) while active and
		// falls at the same rate when idle.
		if (state == ScrollState.IDLE) {
			glowAlpha -= dt;
			glowAlpha = Math.max(0, glowAlpha);
		} else {
			glowAlpha += dt;
			glowAlpha = Math.min(glowAlpha, glowDuration);
		}

		// dt must be non-zero here, since it divides the position change.
		velocity = (position - velocity) / dt;
		return position;
	}

	/**
	 * Also records overscrolling and overscrollDistance, which the fling tests in update read.
	 * Example: min 0, value -2, ratio 0.25 and scale 1 give a distance of 0.5 and return -0.5.
	 */
	private float clampWithOverscroll(float value) {
		// damp positions beyond the bounds
		if (value < minPosition) {
			overscrolling = true;
			overscrollDistance = (overscrollRatio * Math.abs(value
					- minPosition))
					/ overscrollScale;
			value = minPosition - overscrollDistance;
		} else if (value > maxPosition) {
			overscrolling = true;
			overscrollDistance = (overscrollRatio * Math.abs(value
					- maxPosition))
					/ overscrollScale;
			value = maxPosition + overscrollDistance;
		} else {
			overscrolling = false;
			overscrollDistance = 0;
		}

		return value;
	}

	/**
	 * Stays true after going idle until the edge glow has faded to 0, if the edge effect is shown.
	 */
	public boolean isAnimating() {
		return state != ScrollState.IDLE
				|| (state == ScrollState.IDLE && showEdgeEffect && glowAlpha > 0);
	}
}
