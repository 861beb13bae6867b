/*
 * Each draw recomputes the pieces' bounds from the current bounds, so the pieces need no layout of
 * their own. State, alpha and colour filter go to all three pieces, and the drawable counts as
 * stateful when any piece is.
 */
package com.valreVel.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A background from three pieces: top at the top, bottom at the bottom and the middle piece
 * repeated downwards in between, each at its own intrinsic height and the full width.
 */
public class ThreePartDrawable extends Drawable {

	private final Drawable top;
	private final Drawable middle;
	private final Drawable bottom;

	public ThreePartDrawable(Drawable top, Drawable middle, Drawable bottom) {
		this.top = top;
		this.middle = middle;
		this.bottom = bottom;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		int topHeight = top.getIntrinsicHeight();
		// The bottom piece is pinned to the bottom edge; when the bounds are shorter than top plus
		// bottom, the pieces overlap and the bottom one, drawn last, covers the top.
		int bottomTop = b.bottom - bottom.getIntrinsicHeight();
		top.setBounds(b.left, b.top, b.right, b.top + topHeight);
		top.draw(canvas);
		int step = middle.getIntrinsicHeight();
		canvas.save();
		// The clip cuts the last tile at the bottom piece: a 100 px gap with 30 px tiles draws
		// four tiles, the last showing only 10 px.
		canvas.clipRect(b.left, b.top + topHeight, b.right, bottomTop);
		// The step check stops an endless loop when the middle piece has no positive intrinsic
		// height.
		for (int y = b.top + topHeight; step > 0 && y < bottomTop; y += step) {
			middle.setBounds(b.left, y, b.right, y + step);
			middle.draw(canvas);
		}
		canvas.restore();
		bottom.setBounds(b.left, bottomTop, b.right, b.bottom);
		bottom.draw(canvas);
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// |= makes every piece get the state, even after an earlier one reported a change.
		boolean changed = top.setState(state);
		changed |= middle.setState(state);
		changed |= bottom.setState(state);
		if (changed)
			invalidateSelf();
		return changed;
	}

	@Override
	public boolean isStateful() {
		return top.isStateful() || middle.isStateful() || bottom.isStateful();
	}

	@Override
	public void setAlpha(int alpha) {
		top.setAlpha(alpha);
		middle.setAlpha(alpha);
		bottom.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		top.setColorFilter(cf);
		middle.setColorFilter(cf);
		bottom.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
