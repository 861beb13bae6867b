// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// util.a_2 = util.Assertions.
package com.google.android.exoplayer2.util;

public final class a_2 {
	// checkArgument
	public static void a(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	// checkState
	public static void b(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}
}
