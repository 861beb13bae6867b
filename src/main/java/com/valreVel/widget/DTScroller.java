/*
 * Tracks a scroll position measured in units (pixels divided by unitSize) and moves it over time
 * through a small state machine. Callers pass drags to scrollBy, end them with fling or
 * startSettle, and then call advance on each frame with the elapsed time dt, which every rate
 * scales by 0.001. advance either coasts rawPosition with friction, springs toward an integer
 * snapTarget, or springs back inside [minBound, maxBound]. applyBounds turns rawPosition into the
 * displayed position and compresses any overrun. draw paints a fading scroll indicator and
 * optional edge images, using fade timers that advance accumulates.
 */
package com.valreVel.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Slows down motion after a fling until it stops.
 */
public class DTScroller {
	
	/**
	 * Mode that advance dispatches on: scrollBy sets SCROLLING, fling sets FLINGING, settling sets
	 * SNAPPING or BOUNCING_BACK, and IDLE is set when motion ends.
	 */
	public enum State {
		INIT,
		IDLE,
		SCROLLING,
		BOUNCING_BACK,
		FLINGING,
		SNAPPING
	}
	
	private boolean snapEnabled = false;
	private boolean quickFlingEnabled = false;
	private State state = State.IDLE;
	/**
	 * Unit position that SNAPPING springs toward; snapNext and snapPrevious move it by one.
	 */
	private float snapTarget = 0;
	/**
	 * Unbounded position before applyBounds; position is the displayed, compressed value derived
	 * from it.
	 */
	private float rawPosition = 0;
	private float position = 0;
	private float minBound = 0;
	private float maxBound = 0;
	/**
	 * Pixels per unit; drag distances, fling velocities and edge image heights are all divided or
	 * scaled by it.
	 */
	private float unitSize = 0;
	
	/**
	 * Scale applied to overrun past a bound: with bounceDivisor 1, a raw overrun of 2 units shows
	 * as 0.5.
	 */
	private float bounceFactor = 0.25f;
	/**
	 * Speed below which an in-bounds fling ends; setSnapEnabled switches it between 0.05 and
	 * 0.375.
	 */
	private float minVelocity = 0.05f;
	/**
	 * Higher stop speed used while out of bounds, so a fling that overruns ends sooner and hands
	 * off to bouncing back.
	 */
	private float bounceStopVelocity = 4.5f;
	/**
	 * Together with bounceFactor, this ends an out-of-bounds fling once overshoot exceeds 0.25 *
	 * 0.9 = 0.225 units.
	 */
	private float overscrollLimit = 0.9f;
	private float bounceDivisor = 1;
	private float snapBounceThreshold = 0.125f;
	
	private float springStiffness = 4.0f;
	
	private static final float baseFriction = 3.75f;
	private float friction = baseFriction;
	/**
	 * Velocity that would close a stiffness-sized share of the gap to the next integer in the
	 * fling direction; a fling ends early when velocity comes within snapBounceThreshold of it.
	 */
	private float snapOffset;
	
	/**
	 * Holds the previous position at the start of advance and its change per unit of dt at the
	 * end, which is what getLastPosition returns.
	 */
	private float lastPosition = 0;
	private float velocity = 0;
	
	private boolean outOfBounds = false;
	private float overshoot = 0;
	
	private boolean hasEdgeImages = false;
	private BitmapShader topEdgeShader;
	private BitmapShader bottomEdgeShader;
	private Bitmap topEdgeBitmap;
	private Bitmap bottomEdgeBitmap;
	/**
	 * Time accumulated since position left the top or bottom bound; draw fades the edge images in
	 * over edgeFadeDistance.
	 */
	private float topEdgeDistance = 0;
	private float bottomEdgeDistance = 0;
	private float edgeFadeDistance = 333.0f;
	
	/**
	 * Time of the previous fling, used by quick fling to tell a repeated fling from a single one.
	 */
	private double lastFlingTime = 0;
	
	private Paint topEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint bottomEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Edge image heights as fractions of unitSize.
	 */
	private float topEdgeHeightRatio = 0.33f;
	private float bottomEdgeHeightRatio = 1f;
	
	private boolean indicatorEnabled = true;
	private RectF indicatorRect = new RectF();
	private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * One-pixel-wide horizontal gradient; draw stretches it to the indicator width through
	 * indicatorMatrix.
	 */
	private LinearGradient indicatorGradient = new LinearGradient(0, 0, 1, 0, 
			Color.argb(255, 172, 172, 172), Color.argb(192, 172, 172, 172), Shader.TileMode.CLAMP);
	private Matrix indicatorMatrix = new Matrix();
	/**
	 * Grows while moving and shrinks while IDLE, clamped to [0, indicatorFadeMax]; divided by that
	 * max, it gives the indicator alpha.
	 */
	private float indicatorFade = 0;
	private float indicatorFadeMax = 266;
	private float indicatorHeight = 0;

	public DTScroller() { }
	
	public DTScroller(float minBound, float maxBound, float unitSize) {
		this.minBound = minBound;
		this.maxBound = maxBound;
		this.unitSize = unitSize;
	}
	
	/**
	 * Snapping uses a higher stop speed, so a fling hands off to SNAPPING while it still has some
	 * speed.
	 */
	public void setSnapEnabled(boolean enabled) {
		snapEnabled = enabled;
		if (snapEnabled)
			minVelocity = 0.375f;
		else
			minVelocity = 0.05f;
	}

	/**
	 * Sets position and rawPosition together so that no overscroll is carried over; snapTarget and
	 * state are left unchanged, unlike in setPosition.
	 */
	public void setPositionAndBounds(float position, float minBound, float maxBound, float unitSize) {
		this.position = position;
		this.rawPosition = position;
		this.minBound = minBound;
		this.maxBound = maxBound;
		this.unitSize = unitSize;
	}
	
	public float getMaxBound() {
		return maxBound;
	}

	public float getMinBound() {
		return minBound;
	}

	public void setUnitSize(float unit) {
		unitSize = unit;
	}

	public float getPosition() {
		return position;
	}

	/**
	 * Also resets snapTarget, so a later snapNext or snapPrevious counts from here.
	 */
	public void setPosition(float position) {
		this.position = position;
		this.rawPosition = this.position;
		snapTarget = this.position;
	}

	public void setMaxBound(float maxBound) {
		this.maxBound = maxBound;
	}
	
	public void setMinBound(float minBound) {
		this.minBound = minBound;
	}
	
	public void setEdgeImages(Bitmap top, Bitmap bottom) {
		hasEdgeImages = true;
		topEdgeBitmap = top;
		bottomEdgeBitmap = bottom;
		// draw builds the shaders again from the new images.
		topEdgeShader = null;
		bottomEdgeShader = null;
	}
	
	public void setEdgeHeightRatios(float topRatio, float bottomRatio) {
		topEdgeHeightRatio = topRatio;
		bottomEdgeHeightRatio = bottomRatio;
	}
	
	/**
	 * Only clears velocity; a FLINGING scroller ends its fling on the next advance, because zero
	 * is below both stop speeds.
	 */
	public void stopVelocity() {
		velocity = 0;
	}
	
	/**
	 * Settles after a drag. A fling in progress is left alone; otherwise it bounces back, snaps to
	 * the nearest unit (rawPosition 2.6 targets 3) or goes IDLE. Returns true only when advance
	 * has motion left to run.
	 */
	public boolean startSettle() {
		boolean didStart = false;
		if (state != State.FLINGING) {
			if (isOutOfBounds()) {
				state = State.BOUNCING_BACK;
				didStart = true;
			}
			else if (snapEnabled) {
				state = State.SNAPPING;
				snapTarget = (float)Math.round(rawPosition);
				didStart = true;
			}
			else {
				state = State.IDLE;
			}
		}
		return didStart;
	}
	
	public State getState() {
		return state;
	}

	/**
	 * Scroll to the next unit.
	 * 
	 * @return true if there's another unit below.
	 */
	public boolean snapNext() {
		boolean didSnap = false;
		// Steps from the pending target rather than from the current position, so repeated calls
		// queue several units; refused while bouncing back.
		if (state != State.BOUNCING_BACK && snapTarget < maxBound) {
			snapTarget++;
			state = State.SNAPPING;
			didSnap = true;
		}
		return didSnap;
	}
	
	/**
	 * Scroll to the previous unit.
	 * 
	 * @return true if there's another unit above.
	 */
	public boolean snapPrevious() {
		boolean didSnap = false;
		// Mirror of snapNext, bounded by minBound.
		if (state != State.BOUNCING_BACK && snapTarget > minBound) {
			snapTarget--;
			state = State.SNAPPING;
			didSnap = true;
		}
		return didSnap;
	}
	
	/**
	 * Start scrolling automatically with inertia based on fling velocity.
	 * 
	 * @param yvel
	 *            The velocity of the fling.
	 */
	public void fling(float yvel) {
		// With quick fling, only a fling within 999 ms of the previous one coasts freely.
		// Otherwise it snaps one unit against yvel, clamped to the bounds: rawPosition 2.4 targets
		// 2 for positive yvel and 3 for negative, and 2.0 targets 1 for positive.
		if (quickFlingEnabled) {
			if(System.currentTimeMillis() - lastFlingTime < 999) {
				state = State.FLINGING;
				// Converted to units and negated, so a positive yvel lowers position.
				velocity = -yvel / unitSize;
			}
			else {
				state = State.SNAPPING;
				if(yvel > 0) {
					snapTarget = (float)Math.ceil(rawPosition - 1);
				}
				else {
					snapTarget = (float)Math.floor(rawPosition + 1);
				}
				snapTarget = Math.max(minBound, snapTarget);
				snapTarget = Math.min(maxBound, snapTarget);
			}
		}
		else {
			state = State.FLINGING;
			velocity = -yvel / unitSize;
		}
		// Recorded in every branch, so a slow fling followed quickly by another makes the second
		// one coast.
		lastFlingTime = System.currentTimeMillis();
	}

	/**
	 * Move the content with the user's drag motion. This does not change the fling velocity.
	 * 
	 * @param dy
	 *            The distance moved.
	 * @return The scroll position.
	 */
	public float scrollBy(float dy) {
		state = State.SCROLLING;
		// Accumulating in rawPosition means compression is recomputed from the whole drag rather
		// than compounding on each step.
		rawPosition += dy / unitSize;
		position = applyBounds(rawPosition);
		return position;
	}
	
	private boolean isOutOfBounds() {
		return (position > maxBound || position < minBound);
	}

	/**
	 * Check if the user is dragging the content.
	 * 
	 * @return True if user is currently scrolling.
	 */
	public boolean isScrolling() {
		return state == State.SCROLLING;
	}
	
	public void setFrictionScale(float scale) {
		friction = baseFriction * scale;
	}
	
	public float getLastPosition() {
		return lastPosition;
	}

	/**
	 * Update the position according to the elapsed time.
	 * 
	 * @param dt
	 *            The elapsed time.
	 * @return The scroll position.
	 */
	public float advance(float dt) {
		
		lastPosition = position;
		
		switch (state) {
		
		case FLINGING:
			// Moves first and then decays; the decay factor is clamped at zero, so a large dt
			// cannot reverse direction. Friction 3.75 with dt 16 keeps 94% of velocity.
			rawPosition += velocity * 0.001 * dt;
			velocity *= 1.0f - Math.min(1.0f, friction * 0.001f * dt);
			position = applyBounds(rawPosition);
		
			if(snapEnabled) {
				if (velocity > 0) {
					// With rawPosition 2.3 moving up and dt 16: 0.064 * (3 - 2.3) / 0.016 = 2.8.
					snapOffset = (float)(Math.min(1.0f, springStiffness * 0.001f * dt) * (Math.ceil(rawPosition) - rawPosition));
					snapOffset /= (0.001f * dt);
				} else if (velocity < 0) {
					snapOffset = (float) (Math.min(1.0f, springStiffness * 0.001f * dt) * (Math.floor(rawPosition) - rawPosition));
					snapOffset /= (0.001f * dt);
				}
			}
			
			// Any one of four exits ends the fling; the first and second apply only in bounds, the
			// third and fourth only out of bounds.
			if (
				// if close enough to location, stop spring
				(snapEnabled && !outOfBounds && Math.abs(velocity - snapOffset) < snapBounceThreshold) ||
				// if scroller has stopped
				(!outOfBounds && Math.abs(velocity) < minVelocity) ||
				// if fast-moving bouncer has stopped
				(outOfBounds && Math.abs(velocity) < bounceStopVelocity) ||
				// if overscroll has finished
				(outOfBounds && overshoot > bounceFactor * overscrollLimit)
			){
				// snap to the proper spot
				if(isOutOfBounds()) {
					// have exceeded bounds: bounce back
					state = State.BOUNCING_BACK;
				}
				else if (snapEnabled) {
					// A weak fling nudges 0.33 ahead before rounding, so rawPosition 2.2 moving up
					// targets round(2.53) = 3; a fling that ends early on the snapOffset test
					// takes ceil or floor instead.
					if (Math.abs(velocity) < minVelocity) {
						// had lack-luster momentum: snap in range of end spot
						if (velocity > 0) snapTarget = rawPosition + 0.33f;
						else snapTarget = rawPosition - 0.33f;
						snapTarget = Math.round(snapTarget);
					} else {
						// had enough momentum to keep going
						if (velocity > 0) snapTarget = (float)Math.ceil(rawPosition);
						else if (velocity < 0) snapTarget = (float)Math.floor(rawPosition);
					}
					state = State.SNAPPING;
				}
				else {
					state = State.IDLE;
				}
				// Cleared so that a later state, or a resumed fling, does not inherit leftover
				// speed.
				velocity = 0;
			}
			
			break;
			
		case SNAPPING:
			
			// Covers a fixed share of the remaining gap on each step: with dt 16, 6.4%, so the
			// approach slows as it nears the target.
			float stepFraction = Math.min(1.0f, springStiffness * 0.001f * dt);
			rawPosition += stepFraction * (snapTarget - rawPosition);
			position = applyBounds(rawPosition);
			
			// Jumps exactly onto the target once within 0.01, because the geometric approach would
			// never reach it.
			if(Math.abs(rawPosition - snapTarget) < 0.01f) {
				rawPosition = snapTarget;
				position = applyBounds(rawPosition);
				state = State.IDLE;
			}
			
			break;
			
		case BOUNCING_BACK:
			
			velocity = 0;
			if (position < minBound) {
				// if passed minimum bound, spring back to minimum bound
				stepFraction = Math.min(1.0f, 10.0f * dt * 0.001f);
				position += stepFraction * (minBound - position);
				// Bypasses applyBounds so that the compressed displayed value springs back
				// directly; rawPosition follows it so a later drag starts from here.
				rawPosition = position;
				if(Math.abs(position - minBound) < 0.005f) {
					position = minBound;
					rawPosition = position;
					state = State.IDLE;
				}
				
			} else if (position > maxBound) {
				// if passed maximum bound, spring back to maximum bound
				stepFraction = Math.min(1.0f, 10.0f * dt * 0.001f);
				position += stepFraction * (maxBound - position);
				rawPosition = position;
				if(Math.abs(position - maxBound) < 0.005f) {
					position = maxBound;
					rawPosition = position;
					state = State.IDLE;
				}
				
			} else {
				// we're all settled. stop.
				rawPosition = position;
				state = State.IDLE;
			}
			
			break;
		}
	
		
		// Reset at the bound, so the edge image fades in again from zero each time position leaves
		// it.
		if (position <= minBound) {
			topEdgeDistance = 0;
		}
		else {
			topEdgeDistance += dt;
		}
		
		if (position >= maxBound) {
			bottomEdgeDistance = 0;
		}
		else {
			bottomEdgeDistance += dt;
		}
		
		// Runs after the switch, so a state that has just turned IDLE already starts the fade-out.
		if (state == State.IDLE) {
			indicatorFade -= dt;
			indicatorFade = Math.max(0, indicatorFade);
		}
		else {
			indicatorFade += dt;
			indicatorFade = Math.min(indicatorFade, indicatorFadeMax);
		}

		// Changes meaning from the previous position to the position change per unit of dt.
		lastPosition = (position - lastPosition)/dt;
		
		return position;
	}
	
	/**
	 * Records outOfBounds and overshoot for the fling exit checks in advance. With minBound 0, val
	 * -2 gives overshoot 0.5 and returns -0.5.
	 */
	private float applyBounds(float val) {
		if(val < minBound) {
			outOfBounds = true;
			overshoot = bounceFactor * Math.abs(val - minBound) / bounceDivisor; 
			val = minBound - overshoot;
		}
		else if(val > maxBound) {
			outOfBounds = true;
			overshoot = bounceFactor * Math.abs(val - maxBound) / bounceDivisor;
			val = maxBound + overshoot;
		}
		else {
			outOfBounds = false;
			overshoot = 0;
		}
		return val;
	}
	
	/**
	 * Fraction of the content (maxBound units) that this many pixels covers.
	 */
	private float pixelsToRatio(float pixels) {
		return pixelsToUnits(pixels)/maxBound;
	}
	
	private float pixelsToUnits(float pixels) {
		return pixels/unitSize;
	}
	
	/**
	 * True while moving, and while IDLE only until indicatorFade decays to zero, provided the
	 * indicator is enabled.
	 */
	public boolean isIndicatorVisible() {
		return state != State.IDLE || (state == State.IDLE && indicatorEnabled && indicatorFade > 0);
	}
	
	public void draw(Canvas canvas, float width, float height) {
		
		if (indicatorEnabled && (maxBound - minBound) > 0) {
			canvas.save();
			// The height is proportional to the visible fraction: height 800, unitSize 400 and
			// maxBound 4 give a ratio of 0.5 and 400 px. At position 2 the offset is 2 + 396 * 0.5
			// = 200.
			indicatorHeight = pixelsToRatio(height) * height;
			canvas.translate(width - 8, 2 + (height - indicatorHeight - 4) * position / maxBound);
			indicatorRect.left = 0;
			indicatorRect.right = 5;
			indicatorRect.top = 0;
			indicatorRect.bottom = indicatorHeight;
			indicatorMatrix.reset();
			// Stretches the unit-wide gradient across the 5 px bar.
			indicatorMatrix.setScale(indicatorRect.width(), 1);
			indicatorGradient.setLocalMatrix(indicatorMatrix);
			// setColor also resets alpha, so the fade alpha has to be set after it.
			indicatorPaint.setColor(0xff000000);
			indicatorPaint.setAlpha((int)(indicatorFade / indicatorFadeMax * 255));
			indicatorPaint.setShader(indicatorGradient);
			indicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			indicatorPaint.setStrokeWidth(0.5f);
			canvas.drawRoundRect(indicatorRect, 4, 4, indicatorPaint);
			canvas.restore();
		}
		
		if (hasEdgeImages) {
			// Shaders are built once per setEdgeImages; later changes to unitSize or the ratios do not
			// rebuild them.
			// A ratio of 0 leaves the shader null.
			if (topEdgeShader == null && topEdgeHeightRatio > 0) {
				Bitmap topBitmap;
				// Scales only when the height differs from ratio * unitSize; the target height is
				// truncated to whole pixels.
				if (topEdgeBitmap.getHeight() != topEdgeHeightRatio * unitSize) {
					topBitmap = Bitmap.createScaledBitmap(topEdgeBitmap, topEdgeBitmap.getWidth(), (int)(topEdgeHeightRatio * unitSize), true);
				}
				else {
					topBitmap = topEdgeBitmap;
				}
				topEdgeShader = new BitmapShader(topBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			}
			
			if (bottomEdgeShader == null && bottomEdgeHeightRatio > 0) {
				Bitmap bottomBitmap;
				if (bottomEdgeBitmap.getHeight() != bottomEdgeHeightRatio * unitSize) {
					bottomBitmap = Bitmap.createScaledBitmap(bottomEdgeBitmap, bottomEdgeBitmap.getWidth(), (int)(bottomEdgeHeightRatio * unitSize), true);
				}
				else {
					bottomBitmap = bottomEdgeBitmap;
				}
				bottomEdgeShader = new BitmapShader(bottomBitmap,
						Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			}
			
			// Drawn only after position has left the top bound, fading in over edgeFadeDistance.
			if(topEdgeDistance > 0) {
				topEdgePaint.setShader(topEdgeShader);
				topEdgePaint.setAlpha((int) (Math.min(1.0f, topEdgeDistance / edgeFadeDistance)*255));
				canvas.drawRect(0, 0, width, unitSize * topEdgeHeightRatio, topEdgePaint);
			}
			if(bottomEdgeDistance > 0) {
				canvas.save();
				bottomEdgePaint.setShader(bottomEdgeShader);
				bottomEdgePaint.setAlpha((int) (Math.min(1.0f, bottomEdgeDistance / edgeFadeDistance)*255));
				// Translating places the shader origin at the top of the bottom strip, so the
				// image lines up with the strip rather than with the canvas top.
				canvas.translate(0, height - unitSize * bottomEdgeHeightRatio);
				canvas.drawRect(0, 0, width, unitSize * bottomEdgeHeightRatio, bottomEdgePaint);
				canvas.restore();
			}
		}
	}
	
}
