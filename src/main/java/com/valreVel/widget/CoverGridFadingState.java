package com.valreVel.widget;

/**
 * The grid view's updateFade advances PRE_FADE_IN but not PRE_FADE_OUT.
 */
public enum CoverGridFadingState {
	/** Fade-in has been requested but not started yet */
	PRE_FADE_IN,
	/** Fade-out has been requested but not started yet */
	PRE_FADE_OUT,
	/** Fading in is in progress */
	FADING_IN,
	/** The flow is fading out */
	FADING_OUT,
	/** Nothing is being faded */
	IDLE
}
