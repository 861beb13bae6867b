package com.valreVel.widget;

/**
 * Any non-IDLE state blocks touch handling and keeps the view redrawing.
 */
public enum CoverGridHighlightState {
	/** Highlight is in the process of being selected */
	HIGHLIGHTING,
	/** The current highlight is fading out */
	DEHIGHLIGHTING,
	/** The view is idle, nothing is progressing */
	IDLE
}
