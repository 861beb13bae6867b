/*
 * Sizing helpers for text views and screens. doesViewTextFit feeds a TextView's own text and paint
 * into doesTextFit, which estimates whether the text fits the view's current size. getRowHeight
 * and getMarginSize each read the display density and screen size class on their own and map them
 * to fixed values.
 */
package com.valreVel.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

public final class ViewUtils {

	// this is only approximation as the bounding rect will be bigger, but
	// should be close enough
	public static boolean doesTextFit(String text, TextView view, TextPaint paint) {
		// Defaults to true, so a view not yet measured or without a Layout counts as fitting.
		boolean isTextFit = true;

	 	int w = view.getWidth();
	 	int h = view.getHeight();
	 	Layout layout = view.getLayout(); // may be null before layout
	 	if (w != 0 && h != 0 && layout != null) {
	 		int lines = layout.getLineCount();
	 		// The branch follows the line count of the view's current layout, not of text;
	 		// multi-line text is laid out again at the view width with the same alignment and
	 		// spacing and fails if taller than the view.
	 		if (lines > 1) {
	 			StaticLayout sl = new StaticLayout(text, paint, w, layout.getAlignment(),
	 								layout.getSpacingMultiplier(), layout.getSpacingAdd(), true);
          		if (sl.getHeight() > h) {
               		isTextFit = false;
           		}
	 		}
	 		else {
	 			// The measured width is rounded up before comparing: a 100-pixel content area
	 			// rejects 100.2, which becomes 101.
	 			int minW = w - (view.getPaddingLeft() + view.getPaddingRight());
				try {
	 				if ((int)Math.ceil(paint.measureText(text)) > minW) {
	 					isTextFit = false;
	 				}
				}
				catch (Exception e) {
					Log.e("ViewUtils", "doesTextFit error", e);
				}
	 		}
      	}
     	return isTextFit;
	}

	public static boolean doesViewTextFit(TextView view) {
		String text = view.getText().toString();
		TextPaint paint = view.getPaint();
		return doesTextFit(text, view, paint);
	}


	// returns a row height for the screen size and density
	public static int getRowHeight(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(metrics);

		int type = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Only SCREENLAYOUT_SIZE_LARGE counts; xlarge and smaller sizes get the small values.
		boolean largeScreen = (type == Configuration.SCREENLAYOUT_SIZE_LARGE);
		int rowHeight;

		// Unlisted densities use the medium values: a high-density large screen gives 84, an
		// unlisted one on a normal screen 25.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			rowHeight = (largeScreen ? 44 : 19);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			rowHeight = (largeScreen ? 56 : 25);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			rowHeight = (largeScreen ? 84 : 38);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			rowHeight = (largeScreen ? 112 : 50);
			break;
		default:
			rowHeight = (largeScreen ? 56 : 25);
			break;

		}
		return rowHeight;
	}

	// returns a margin size, non-zero only on large screens
	public static int getMarginSize(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(metrics);

		int type = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean largeScreen = (type == Configuration.SCREENLAYOUT_SIZE_LARGE);
		int margin;

		// Large-screen margins scale the medium 48 by 0.75, 1.5 and 2, matching the 120, 160, 240
		// and 320 dpi buckets.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			margin = (largeScreen ? 36 : 0);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			margin = (largeScreen ? 48 : 0);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			margin = (largeScreen ? 72 : 0);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			margin = (largeScreen ? 96 : 0);
			break;
		default:
			margin = (largeScreen ? 48 : 0);
		}

		return margin;
	}
}
