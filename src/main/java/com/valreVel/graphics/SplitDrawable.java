/*
 * draw recomputes the three bands from the current bounds on every call and clips them to one
 * rounded rectangle, so the pieces need no rounded corners of their own. Alpha and colour filter
 * go to every piece present; a null middle is skipped.
 */
package com.valreVel.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A flip-clock card: the top drawable fills the upper half and the bottom drawable the lower
 * half, with a gap of middleMargin px between them where the middle drawable (may be null) goes.
 * The card's corners are rounded by cornerRadius px.
 */
public class SplitDrawable extends Drawable {

	private final Drawable top;
	private final Drawable bottom;
	private final Drawable middle;
	private final float cornerRadius;
	private final int middleMargin;
	/**
	 * Reused by every draw and reset each time, so no new Path is made per frame.
	 */
	private final Path clip = new Path();

	public SplitDrawable(Drawable top, Drawable bottom, Drawable middle, float cornerRadius, int middleMargin) {
		this.top = top;
		this.bottom = bottom;
		this.middle = middle;
		this.cornerRadius = cornerRadius;
		this.middleMargin = middleMargin;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		int half = b.top + b.height() / 2;
		// The gap is centred: bounds 0 to 100 with a margin of 10 give a gap of 45 to 55; a margin
		// of 11 gives 45 to 56.
		int gapTop = half - middleMargin / 2;
		int gapBottom = gapTop + middleMargin;
		canvas.save();
		clip.reset();
		clip.addRoundRect(new RectF(b), cornerRadius, cornerRadius, Path.Direction.CW);
		// The save and restore keep the rounded clip from reaching whatever is drawn after this
		// drawable.
		canvas.clipPath(clip);
		top.setBounds(b.left, b.top, b.right, gapTop);
		top.draw(canvas);
		if (middle != null) {
			middle.setBounds(b.left, gapTop, b.right, gapBottom);
			middle.draw(canvas);
		}
		bottom.setBounds(b.left, gapBottom, b.right, b.bottom);
		bottom.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		top.setAlpha(alpha);
		bottom.setAlpha(alpha);
		if (middle != null)
			middle.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		top.setColorFilter(cf);
		bottom.setColorFilter(cf);
		if (middle != null)
			middle.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
