// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2;

public abstract class Timeline {

	public static final class Period {
	}
}
