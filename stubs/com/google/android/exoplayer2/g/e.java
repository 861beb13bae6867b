// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// g.e = trackselection.TrackSelection.
package com.google.android.exoplayer2.g;

public interface e {
	// getTrackGroup
	com.google.android.exoplayer2.e.q a();

	// length
	int b();

	// getIndexInTrackGroup
	int b(int index);
}
