/*
 * Only sets both tile modes to REPEAT at construction; drawing and sizing stay BitmapDrawable's.
 */
package com.valreVel.graphics;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap repeated in both directions over its bounds, not stretched.
 */
public class PatternDrawable extends BitmapDrawable {

	public PatternDrawable(Bitmap bitmap) {
		super(bitmap);
		setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}
}
