package com.valreVel.widget;

import java.io.Serializable;

/**
 * visibleIdx uses the getVisibleIndex encoding: first item index of the row plus the fractional
 * row.
 */
public class CoverGridSavedState implements Serializable {
	/** Currently visible item index */
	public float visibleIdx;
	/** Current global alpha level, between 1.0 and 0.0 */
	public float globalAlpha;
}
