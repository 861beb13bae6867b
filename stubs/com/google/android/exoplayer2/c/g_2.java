// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// c.g_2 = extractor.ExtractorOutput.
package com.google.android.exoplayer2.c;

public interface g_2 {
	// track
	m a(int id, int type);

	// endTracks
	void i();

	// seekMap
	void a(l seekMap);
}
