// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.m = source.SampleStream.
package com.google.android.exoplayer2.e;

import java.io.IOException;

public interface m {
	// isReady
	boolean a();

	// maybeThrowError
	void b() throws IOException;

	// readData: -5 format read, -4 buffer read, -3 nothing read
	int a(com.google.android.exoplayer2.FormatHolder formatHolder, com.google.android.exoplayer2.decoder.DecoderInputBuffer buffer, boolean formatRequired);

	// skipData
	int a(long positionUs);
}
