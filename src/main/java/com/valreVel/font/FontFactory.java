/*
 * Every lookup goes through load, which keys the static cache by name and style, so each face is
 * built once until reset. load tries the asset first and falls back to the system family when
 * creating from the asset throws. The style-only calls use DEFAULT_FONT, or bypass the cache when
 * enabled is false.
 */
package com.valreVel.font;

import java.util.HashMap;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Makes and caches the typefaces of the app's text views and buttons. A name is an asset font
 * (fonts/<name>.ttf) when the app has one, else a system font family. With enabled false the
 * style-only calls give the system's default face.
 */
public class FontFactory {

	public static final String DEFAULT_FONT = "sans-serif";

	/** false: the style-only calls use the system default typeface. */
	public static boolean enabled = true;

	/** true: DTTextView keeps its typeface whatever script its text is in. */
	public static boolean ignoreTextScript = false;

	/**
	 * Touched only inside the synchronized load and reset, so the class lock guards it.
	 */
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * The context is not used; init only empties the cache.
	 */
	public static void init(Context context) {
		reset();
	}

	/** Drops the cached typefaces, e.g. after the language changed. */
	public static synchronized void reset() {
		cache.clear();
	}

	public static Typeface getDefaultTypeface(Context context, int style) {
		if (!enabled)
			return Typeface.defaultFromStyle(style);
		return load(context, DEFAULT_FONT, style);
	}

	public static Typeface getTypeface(Context context, int style) {
		return getDefaultTypeface(context, style);
	}

	public static Typeface createTypeface(Context context, int style) {
		return getDefaultTypeface(context, style);
	}

	public static Typeface createTypeface(Context context, String name) {
		return load(context, name, Typeface.NORMAL);
	}

	public static Typeface getTypefaceByName(Context context, String name) {
		return load(context, name, Typeface.NORMAL);
	}

	private static synchronized Typeface load(Context context, String name, int style) {
		// Bold "sans-serif" is cached as "sans-serif/1", apart from its normal face
		// "sans-serif/0".
		String key = name + "/" + style;
		Typeface typeface = cache.get(key);
		if (typeface != null)
			return typeface;
		try {
			// The style is applied on top of the asset face, so bold and normal get separate cache
			// entries.
			typeface = Typeface.create(Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"), style);
		} catch (RuntimeException e) {
			// no such asset: a system family of that name
			typeface = Typeface.create(name, style);
		}
		cache.put(key, typeface);
		return typeface;
	}
}
