package com.valreVel.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, read from the platform's own dimensions.
 */
public class ScreenUtils {

	public static int getStatusBarHeight(Context context) {
		return getSystemDimension(context, "status_bar_height");
	}

	public static int getNavBarHeight(Context context) {
		return getSystemDimension(context, "navigation_bar_height");
	}

	// 0 when the platform has no such dimension
	private static int getSystemDimension(Context context, String name) {
		Resources res = context.getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
