/*
 * Builds two vertical linear gradients, each with three opaque color stops at 0, 0.5 and 1. Both
 * span only y=0 to y=1 in shader space, so a caller must scale them with a local matrix to cover
 * real pixels; beyond the ends the colors are clamped.
 */
package com.valreVel.widget;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

public class GradientPresets {
	public static LinearGradient createBlueGradient() {
		return new LinearGradient(0.0f, 0.0f, 0.0f, 1f, new int[] {
				Color.argb(255, 0x04, 0xa6, 0xff),
				Color.argb(255, 0x25, 0xc7, 0xff),
				Color.argb(255, 0x57, 0xf9, 0xff), }, new float[] { 0, 0.5f,
				1.0f }, Shader.TileMode.CLAMP);
	}

	public static LinearGradient createGrayGradient() {
		return new LinearGradient(0.0f, 0.0f, 0.0f, 1f, new int[] {
				Color.argb(255, 0xe0, 0xe0, 0xe0),
				Color.argb(255, 0xbf, 0xbf, 0xbf),
				Color.argb(255, 0xf4, 0xf4, 0xf4), }, new float[] { 0, 0.5f,
				1.0f }, Shader.TileMode.CLAMP);
	}
}
