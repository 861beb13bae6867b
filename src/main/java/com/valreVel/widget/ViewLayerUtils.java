/*
 * A direct pass-through to View.setLayerType; a null paint uses the layer's default paint.
 */
package com.valreVel.widget;

import android.graphics.Paint;
import android.view.View;

/**
 * Sets a view's layer type (e.g. 1, software, which text drawn with a shader needs).
 */
public class ViewLayerUtils {

	public static void setLayerType(View view, int layerType, Paint paint) {
		view.setLayerType(layerType, paint);
	}
}
