/*
 * Wraps Display.getSize, which fills the caller's Point instead of returning a new one.
 */
package com.valreVel.util;

import android.graphics.Point;
import android.view.Display;

/**
 * Display helpers.
 */
public class DisplayUtils {

	/** Puts the display's width and height in pixels into out. */
	public static void getDisplaySize(Display display, Point out) {
		display.getSize(out);
	}
}
