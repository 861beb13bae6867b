/*
 * Draws an animated ring-style clock face. Every onDraw moves currentTime a step toward
 * targetTime, then paints a black background, a rotated sweep-gradient ring faded in by progress,
 * a dot at the current angle, two gray rings, tick lines, a white center disc with text, and a
 * label written along a circle. onSizeChanged sets the ring radii and text sizes as fixed
 * fractions of the clock radius. The sweep and label bitmaps are built once, on the first draw
 * after each resize. handPaint is shared by every draw step, so each step sets the style and color
 * it needs, and onDraw ends with invalidate to keep frames coming.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import com.valreVel.font.FontFactory;

public class TronClockView extends AnalogClockView {

	/**
	 * Hours and minutes are floats; hours are not wrapped when minutes overflow into them.
	 */
	private class ClockTime {
		float hours = 0, minutes = 0;
		float delta = 0;

		public ClockTime(float hours, float minutes) {
			this.hours = hours;
			this.minutes = minutes;
		}

		/**
		 * Moves forward by the gap to other times deltaFactor. onDraw passes elapsed seconds times
		 * 4, so at 16 ms per frame a 435-minute gap advances 27.84 minutes. minutesSince truncates
		 * to whole minutes, so once the gap is under a minute the time stops moving.
		 */
		void advanceToward(ClockTime other, float deltaFactor) {
			delta = other.minutesSince(this);
			delta *= deltaFactor;
			if (delta > 0) {
				minutes += delta;
				hours += Math.floor(minutes / 60f);
				minutes %= 60f;
			}
		}

		/**
		 * Gives the hour-hand angle in degrees clockwise from 12 o'clock. Example: 13:30 gives
		 * (1/12 + 0.5/12)*360 = 45.
		 */
		float getAngle() {
			return ((hours % 12) / 12f + (1 / 12f) * minutes / 60f) * 360f;
		}

		/**
		 * Returns this minus other in whole minutes, truncated. When this is earlier, 24 hours are
		 * added: 01:00 since 23:00 gives 120. Equal times give 0, not a full day.
		 */
		int minutesSince(ClockTime other) {
			if (hours == other.hours && other.minutes == minutes)
				return 0;
			if (hours > other.hours || (hours == other.hours && minutes > other.minutes))
				// forward hours and minutes
				return (int) ((hours - other.hours) * 60f + (minutes - other.minutes));
			else
				// otherwise we are wrapping around midnight
				return (int) ((hours + 24 - other.hours) * 60f + (minutes - other.minutes));
		}

		/**
		 * Maps 720 minutes to one full turn, matching the 12-hour dial. Example: 435 minutes gives
		 * 217.5 degrees.
		 */
		float angleSince(ClockTime other) {
			return minutesSince(other) / 720f * 360f;
		}
	};

	/**
	 * originTime and currentTime start equal, so the sweep ring's alpha starts at 0.
	 */
	protected ClockTime originTime = new ClockTime(13, 1);
	protected ClockTime currentTime = new ClockTime(13, 1);
	protected ClockTime targetTime = new ClockTime(20, 16);

	double lastAdvanceTime = 0;

	/**
	 * Fractions of the radius, from the inside out: center disc and tick start [0], label circle
	 * [1], inner ring and tick end [2], sweep ring and dot [3], outer ring and outer tick start
	 * [4], outer tick end [5].
	 */
	float[] radiusRatios = new float[] { 0.31f, 0.45f, 0.59f, 0.73f, 0.84f,
			0.95f };
	int[] radii = new int[] { 1, 1, 1, 1, 1, 1 };

	float strokeWidth = 1;

	float timeTextSize;
	float pathTextSize;
	float ringWidth;

	Bitmap labelBitmap, sweepBitmap;
	Bitmap pathTextBitmap;
	boolean labelReady = false, sweepReady = false;

	int ringColor = Color.argb(255, 0x77, 0x77, 0x77);

	Paint labelPaint = new Paint();
	Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * The ring is transparent up to stop 1, then alpha rises to opaque white at 1.0, with a final
	 * transparent stop at 1.0. updateSweepStops rewrites positions 1 to 4.
	 */
	private int[] sweepColors = new int[] { Color.argb(0, 255, 255, 255),
			Color.argb(0, 255, 255, 255), Color.argb(68, 255, 255, 255),
			Color.argb(136, 255, 255, 255), 0xffffffff,
			Color.argb(0, 255, 255, 255) };
	private float[] sweepPositions = new float[] { 0.0f, 0.5f, 0.6f, 0.7f,
			1.0f, 1.0f };
	Matrix sweepMatrix = new Matrix();
	Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	PorterDuffXfermode eraseMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	Typeface typeface;

	public TronClockView(Context context) {
		this(context, null);
	}

	public TronClockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TronClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// duration in seconds
	private float computeFrameDelta() {
		// The first call only records the clock and returns 0. Later calls return the elapsed time
		// clamped to 1..99 ms, so a stall moves the time by at most a 99 ms step.
		float duration = 0;

		if (lastAdvanceTime == 0) {
			lastAdvanceTime = System.currentTimeMillis();
		} else {
			duration = (float) Math.max(1, Math.min(99, System.currentTimeMillis() - lastAdvanceTime)) * 0.001f;
			lastAdvanceTime = System.currentTimeMillis();
		}

		return duration;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		paddingLeft = getPaddingLeft();
		contentRight = w - getPaddingRight();
		paddingTop = getPaddingTop();
		contentBottom = h - getPaddingBottom();

		// Fits the clock inside the padded content box. Example: 400x300 with no padding gives
		// diameter 300 and radius 150; radii[3] is round(109.5)=110, so the label bitmap is 220
		// pixels square.
		diameter = Math.min(contentRight - paddingLeft, contentBottom
				- paddingTop);
		radius = diameter / 2;

		centerX = paddingLeft + (contentRight - paddingLeft) / 2;
		centerY = paddingTop + (contentBottom - paddingTop) / 2;

		for (int i = 0; i < radii.length; i++) {
			radii[i] = Math.round(radius * radiusRatios[i]);
		}

		labelBitmap = Bitmap.createBitmap(radii[3] * 2, radii[3] * 2,
				Bitmap.Config.ARGB_8888);
		sweepBitmap = Bitmap.createBitmap(radii[4] * 2, radii[4] * 2,
				Bitmap.Config.ARGB_8888);

		timeTextSize = radii[0] * 0.8f;
		pathTextSize = (radii[2] - radii[0]) * 0.25f;
		ringWidth = (radii[4] - radii[2]) * 0.2f;
		strokeWidth = 1;

		typeface = FontFactory.createTypeface(getContext(), FontFactory.DEFAULT_FONT);
		handPaint.setTypeface(typeface);
		labelPaint.setTypeface(typeface);

		// Clearing both flags makes the next draw rebuild the bitmaps at the new size.
		labelReady = false;
		sweepReady = false;
	}

	@Override
	protected synchronized void loadBitmaps() {
		// bitmaps are built lazily while drawing
	}

	@Override
	public void onDraw(Canvas canvas) {
		Log.d(null, " ++++++++++++++++++++++++++++++ ");
		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		// The time is advanced once, before drawing, so every layer below rotates to the same
		// angle.
		currentTime.advanceToward(targetTime, computeFrameDelta() * 4);

		Log.d(null, " ++++++++++++++++++++++++++++++ ");

		canvas.drawColor(Color.BLACK);
		drawSweepRing(canvas);
		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));

		drawHandleDot(canvas);
		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		
		drawOuterRing(canvas);
		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		drawInnerRing(canvas);
		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		drawTicks(canvas);

		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		drawCenterDisplay(canvas);
		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		drawLabel(canvas);

		Log.d(null, " + " + (System.currentTimeMillis() - lastAdvanceTime));
		// redraw continuously to keep the animation running
		invalidate();
	}

	protected void drawTicks(Canvas canvas) {
		canvas.save();
		handPaint.setColor(ringColor);
		handPaint.setStrokeWidth(strokeWidth);

		// move origin to center of clock and rotate the canvas
		canvas.translate(centerX, centerY);
		// Subtracting 90 turns the canvas's 0 degrees, which points right, to 12 o'clock.
		angle = currentTime.getAngle() - 90;
		canvas.rotate(angle);

		canvas.drawLine(radii[0], 0, radii[2], 0, handPaint);
		canvas.drawLine(radii[4], 0, radii[5], 0, handPaint);
		canvas.restore();
	}

	protected void drawCenterDisplay(Canvas canvas) {
		canvas.save();

		canvas.translate(centerX, centerY);

		handPaint.setStyle(Paint.Style.FILL);
		handPaint.setColor(Color.WHITE);
		canvas.drawCircle(0, 0, radii[0], handPaint);

		canvas.save();
		handPaint.setTextAlign(Paint.Align.CENTER);
		handPaint.setTextSize(timeTextSize);
		handPaint.setColor(Color.BLACK);

		// The text baseline is lowered by the font descent below the center of the disc.
		canvas.translate(0, Math.round(handPaint.descent()));
		canvas.drawText("01:01", 0, 0, handPaint);
		canvas.restore();

		canvas.restore();
	}

	protected void drawOuterRing(Canvas canvas) {
		canvas.save();
		canvas.translate(centerX, centerY);

		handPaint.setStyle(Paint.Style.STROKE);
		handPaint.setStrokeWidth(strokeWidth);
		handPaint.setColor(ringColor);
		canvas.drawCircle(0, 0, radii[4], handPaint);

		// Puts handPaint back to FILL, which drawHandleDot and buildSweepBitmap rely on.
		handPaint.setStyle(Paint.Style.FILL);
		canvas.restore();
	}

	protected void drawInnerRing(Canvas canvas) {
		canvas.save();
		canvas.translate(centerX, centerY);

		handPaint.setStyle(Paint.Style.STROKE);
		handPaint.setColor(ringColor);
		handPaint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(0, 0, radii[2], handPaint);

		// Resets the paint to FILL, as drawOuterRing does.
		handPaint.setStyle(Paint.Style.FILL);
		canvas.restore();
	}

	protected void drawLabel(Canvas canvas) {
		if (!labelReady)
			buildLabelBitmap();

		canvas.save();

		// move origin to center of clock and rotate the canvas
		canvas.translate(centerX, centerY);
		angle = currentTime.getAngle() - 7 - 90;
		canvas.rotate(angle);

		int w = labelBitmap.getWidth();
		int h = labelBitmap.getHeight();

		// pathTextBitmap is drawn into a square the size of labelBitmap, 7 degrees behind the
		// current angle. Both bitmaps have the same size, so no scaling happens.
		canvas.drawBitmap(pathTextBitmap, new Rect(0, 0, pathTextBitmap.getWidth(), pathTextBitmap.getHeight()),
				new Rect(-w / 2, -h / 2, w / 2, h / 2), bitmapPaint);

		canvas.restore();
	}

	private void buildLabelBitmap() {
		// Text runs counterclockwise along a circle of radius radii[1] centered in a bitmap of
		// side 2*radii[3]. The result is also copied into labelBitmap.
		pathTextBitmap = Bitmap.createBitmap(labelBitmap.getWidth(), labelBitmap.getHeight(), labelBitmap.getConfig());
		Canvas tempCanvas = new Canvas(pathTextBitmap);

		FontFactory fontFactory = new FontFactory();

		int x = pathTextBitmap.getWidth() / 2;
		int y = pathTextBitmap.getHeight() / 2;
		Path arcPath = new Path();
		arcPath.addCircle(x, y, radii[1], Path.Direction.CCW);

		labelPaint.setTextSize(pathTextSize);
		labelPaint.setAntiAlias(true);
		labelPaint.setHinting(Paint.HINTING_ON);
		labelPaint.setColor(Color.WHITE);
		String str = "7 hours and 40 minutes until alarm";
		tempCanvas.drawTextOnPath(str, arcPath, 0, 0, labelPaint);
		Canvas canvas = new Canvas(labelBitmap);
		canvas.drawBitmap(pathTextBitmap, 0, 0, bitmapPaint);

		labelReady = true;
	}

	/**
	 * Stop 1 marks where the arc from originTime ends, as a fraction of a turn counted back from
	 * 1.0; the alpha ramp then spans the next 20% and 40% of the rest. Example: 217.5 degrees
	 * gives 0.396, 0.517, 0.638 and 1.0. At 360 degrees or more, every ramp stop sits at 1.0.
	 */
	protected void updateSweepStops(boolean isHandle) {
		float delta = isHandle ? currentTime.angleSince(originTime) : targetTime
				.angleSince(originTime);
		float otherHandlePos = delta < 360f ? 1.0f - delta / 360f : 1.0f;

		float shortTailEnd = (1.0f - otherHandlePos) * 0.2f;
		float longTailEnd = (1.0f - otherHandlePos) * 0.4f;

		sweepPositions[1] = otherHandlePos;
		sweepPositions[2] = otherHandlePos + shortTailEnd;
		sweepPositions[3] = otherHandlePos + longTailEnd;
		sweepPositions[4] = 1.0f;
	}

	/**
	 * Draws a sweep-gradient disc of radius radii[3] plus half of ringWidth, then a black disc
	 * over its inside, leaving a ring ringWidth wide. This relies on handPaint being FILL. Only
	 * targetTime's stops are used.
	 */
	protected void buildSweepBitmap() {
		Canvas tempCanvas = new Canvas(sweepBitmap);
		tempCanvas.save();
		tempCanvas.translate(sweepBitmap.getWidth() / 2,
				sweepBitmap.getHeight() / 2);

		tempCanvas.save();

		updateSweepStops(false);
		SweepGradient sweep = new SweepGradient(0f, 0f, sweepColors,
				sweepPositions);

		sweepMatrix.reset();

		sweepMatrix.setScale(radii[3], radii[3]);
		sweep.setLocalMatrix(sweepMatrix);
		sweepPaint.setShader(sweep);
		sweepPaint.setXfermode(null);
		sweepPaint.setColor(Color.WHITE);

		tempCanvas.drawCircle(0, 0, radii[3] + ringWidth * 0.5f, sweepPaint);
		tempCanvas.restore();

		handPaint.setColor(Color.BLACK);
		tempCanvas.drawCircle(0, 0, radii[3] - ringWidth * 0.5f, handPaint);
		tempCanvas.restore();
	}

	/**
	 * Progress from origin to target goes through AccelerateInterpolator(6.66), which is t^13.32.
	 * Half progress gives alpha 0; 90% gives about 63; full progress gives 255.
	 */
	protected int getRingAlpha() {
		float totalAngle = targetTime.angleSince(originTime);
		float currentAngle = currentTime.angleSince(originTime);

		float alpha = currentAngle / totalAngle;

		return Math.round(ringInterpolator.getInterpolation(alpha) * 255);
	}

	int savedAlpha, ringAlpha;
	float angle;
	float lastOffset = 0;

	AccelerateInterpolator ringInterpolator = new AccelerateInterpolator(6.66f);

	protected void drawSweepRing(Canvas canvas) {
		if (!sweepReady) {
			buildSweepBitmap();
			sweepReady = true;
		}

		canvas.save();
		// move origin to center of clock and rotate the canvas
		canvas.translate(centerX, centerY);
		angle = currentTime.getAngle() - 90;

		// bitmapPaint's alpha is saved and restored because drawLabel draws with the same paint
		// afterwards.
		savedAlpha = bitmapPaint.getAlpha();
		ringAlpha = getRingAlpha();
		bitmapPaint.setAlpha(ringAlpha);
		canvas.rotate(angle);
		// The opaque stop sits at 1.0, just counterclockwise of the gradient's 0 degrees. Rotating
		// the bitmap to the current angle therefore puts the brightest part directly behind the
		// dot.
		canvas.drawBitmap(sweepBitmap, -sweepBitmap.getWidth() / 2,
				-sweepBitmap.getHeight() / 2, bitmapPaint);
		bitmapPaint.setAlpha(savedAlpha);

		canvas.restore();
	}

	protected void drawHandleDot(Canvas canvas) {
		canvas.save();
		handPaint.setColor(Color.WHITE);
		canvas.translate(centerX, centerY);
		angle = currentTime.getAngle() - 90;
		canvas.rotate(angle);

		// A solid dot ringWidth across; the transparent circle after it adds only its white shadow
		// as a glow.
		canvas.drawCircle(radii[3], 0, ringWidth * 0.5f, handPaint);

		handPaint.setColor(Color.TRANSPARENT);
		handPaint.setShadowLayer(ringWidth, 0, 0, 0xffffffff);

		canvas.drawCircle(radii[3], 0, ringWidth, handPaint);
		// The shadow is cleared so that later draws with handPaint cast none.
		handPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

		canvas.restore();
	}

}
