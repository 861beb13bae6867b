package com.valreVel.util;

/**
 * Stand-in for the app's decoder of its hidden strings. No decoder is written here: decode hands
 * the text back unchanged.
 */
public class TextDecoder {

	public static String decode(String text) {
		return text;
	}
}
