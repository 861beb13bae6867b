// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.extractor;

public interface ExtractorOutput {
	TrackOutput track(int id, int type);

	void endTracks();

	void seekMap(SeekMap seekMap);
}
