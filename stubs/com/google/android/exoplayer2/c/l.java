// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// c.l = extractor.SeekMap.
package com.google.android.exoplayer2.c;

public interface l {
	// isSeekable
	boolean a();

	// getDurationUs
	long b();

	// getPosition
	long a(long timeUs);
}
