/*
 * currentLayer mirrors where the transition stands: transitionTo starts the forward transition
 * only for layer 1, reverses it otherwise and ignores a repeat of the current layer.
 */
package com.valreVel.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * The two-layer clock-style icon (layer 0 flip clock, layer 1 analog clock). It cross-fades from
 * the layer shown to the one asked for; the layers get the view's state, as in a LayerDrawable.
 */
public class ClockIconDrawable extends TransitionDrawable {

	private int currentLayer = 0;

	public ClockIconDrawable(Drawable[] layers) {
		super(layers);
		setCrossFadeEnabled(true);
	}

	/** Shows fromLayer at once, then goes to toLayer without animation. */
	public void selectLayers(int fromLayer, int toLayer) {
		resetTransition();
		// resetTransition shows layer 0, so currentLayer is reset to match; selectLayers(1, 1)
		// then ends on layer 1 after one instant transition.
		currentLayer = 0;
		transitionTo(fromLayer, 0);
		transitionTo(toLayer, 0);
	}

	/** Cross-fades to the layer over durationMs; 0 switches at once. */
	public void transitionTo(int layer, int durationMs) {
		if (layer == currentLayer)
			return;
		currentLayer = layer;
		if (layer == 1)
			startTransition(durationMs);
		else
			reverseTransition(durationMs);
	}
}
