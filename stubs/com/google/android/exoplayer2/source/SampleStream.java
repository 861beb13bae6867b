// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.io.IOException;

public interface SampleStream {
	boolean isReady();

	void maybeThrowError() throws IOException;

	// returns -5 format read, -4 buffer read, -3 nothing read
	int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);

	int skipData(long positionUs);
}
