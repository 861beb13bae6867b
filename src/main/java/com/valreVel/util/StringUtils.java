package com.valreVel.util;

/**
 * String helpers. decode is a stand-in for the app's decoder of its hidden strings: no decoder is
 * written here, it hands the text back unchanged.
 */
public class StringUtils {

	public static String decode(String text) {
		return text;
	}
}
