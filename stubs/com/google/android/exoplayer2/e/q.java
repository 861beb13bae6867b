// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.q = source.TrackGroup.
package com.google.android.exoplayer2.e;

public final class q {
	public q(com.google.android.exoplayer2.Format... formats) {
	}
}
