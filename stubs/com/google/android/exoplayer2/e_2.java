// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e_2 = ExoPlaybackException.
package com.google.android.exoplayer2;

public final class e_2 extends Exception {
	public e_2(String message, Throwable cause) {
		super(message, cause);
	}
}
