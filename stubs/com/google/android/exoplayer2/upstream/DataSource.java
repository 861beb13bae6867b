// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

	interface Factory {
	}
}
