// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
	private final TrackGroup[] trackGroups;

	public TrackGroupArray(TrackGroup... trackGroups) {
		this.trackGroups = trackGroups;
	}

	public int indexOf(TrackGroup group) {
		for (int i = 0; i < trackGroups.length; i++) {
			if (trackGroups[i] == group) {
				return i;
			}
		}
		return -1;
	}
}
