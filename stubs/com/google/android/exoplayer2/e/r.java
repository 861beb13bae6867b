// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.r = source.TrackGroupArray.
package com.google.android.exoplayer2.e;

public final class r {
	private final q[] trackGroups;

	public r(q... trackGroups) {
		this.trackGroups = trackGroups;
	}

	// indexOf
	public int a(q group) {
		for (int i = 0; i < trackGroups.length; i++) {
			if (trackGroups[i] == group) {
				return i;
			}
		}
		return -1;
	}
}
