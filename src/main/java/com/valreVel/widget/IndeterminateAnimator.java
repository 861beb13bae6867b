/*
 * One elapsed-time counter is advanced by update and turned by draw into a phase from 0 to 1
 * within the current period. Which constructor was used decides whether draw rotates the logo
 * drawable or picks a frame bitmap; the other mode's fields stay null.
 */
package com.valreVel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Moves DTIndeterminateView's logo: either turns one logo drawable a full turn per rotation
 * period (in seconds), or draws a static layer with four frames shown in turn over the period.
 * Draws centred on the origin within width x height. With a repeat count it stops after that
 * many periods.
 */
public class IndeterminateAnimator {

	private final int width;
	private final int height;
	private Drawable logo;
	private int logoWidth;
	private int logoHeight;
	private Bitmap staticLayer;
	private Bitmap[] frames;
	private final float periodMs;
	/**
	 * Zero or negative means no limit; update and draw check only repeatCount > 0.
	 */
	private int repeatCount = -1;
	private float elapsedMs = 0;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();

	public IndeterminateAnimator(int width, int height, Drawable logo, int rotationPeriod, int logoWidth, int logoHeight) {
		this.width = width;
		this.height = height;
		this.logo = logo;
		// A period below 1 second becomes 1 second, so periodMs is never 0 for the modulo and
		// division in draw.
		this.periodMs = Math.max(1, rotationPeriod) * 1000f;
		// A zero or negative logo size falls back to the animator's own size.
		this.logoWidth = logoWidth > 0 ? logoWidth : width;
		this.logoHeight = logoHeight > 0 ? logoHeight : height;
	}

	public IndeterminateAnimator(int width, int height, Bitmap staticLayer, Bitmap[] frames, int rotationPeriod) {
		this.width = width;
		this.height = height;
		this.staticLayer = staticLayer;
		this.frames = frames;
		this.periodMs = Math.max(1, rotationPeriod) * 1000f;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void update(float frameDeltaMs) {
		elapsedMs += frameDeltaMs;
		// Holds elapsed time at the end of the last repeat. With a repeat count of 2 and a 1000 ms
		// period, it stops at 2000.
		if (repeatCount > 0 && elapsedMs > repeatCount * periodMs)
			elapsedMs = repeatCount * periodMs;
	}

	public void draw(Canvas canvas) {
		float phase = (elapsedMs % periodMs) / periodMs;
		// Once finished, the animation rests at phase 0, the pose it started in.
		if (repeatCount > 0 && elapsedMs >= repeatCount * periodMs)
			phase = 0;
		if (logo != null) {
			// Only shrinks the logo, never enlarges it. For a 100x100 area and a 200x150 logo,
			// scale = min(0.5, 0.667) = 0.5, giving bounds of ±50 by ±38.
			float scale = Math.min(1f, Math.min((float) width / logoWidth, (float) height / logoHeight));
			int w = Math.round(logoWidth * scale / 2);
			int h = Math.round(logoHeight * scale / 2);
			// save and restore keep the rotation from leaking into whatever the caller draws
			// afterwards.
			canvas.save();
			canvas.rotate(360f * phase);
			logo.setBounds(-w, -h, w, h);
			logo.draw(canvas);
			canvas.restore();
		} else {
			// width - width / 2 keeps odd sizes whole: a width of 101 gives -50..51.
			dst.set(-width / 2, -height / 2, width - width / 2, height - height / 2);
			if (staticLayer != null)
				canvas.drawBitmap(staticLayer, null, dst, paint);
			// The index is capped at the last frame. With 4 frames, phase 0.6 picks frame 2.
			// frames must be non-null in this mode, though single entries may be null and are
			// skipped.
			Bitmap frame = frames[Math.min(frames.length - 1, (int) (phase * frames.length))];
			if (frame != null)
				canvas.drawBitmap(frame, null, dst, paint);
		}
	}
}
