// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.extractor;

public interface SeekMap {
	boolean isSeekable();

	long getDurationUs();

	long getPosition(long timeUs);
}
