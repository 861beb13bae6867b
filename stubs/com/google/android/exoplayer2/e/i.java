// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.i = source.MediaPeriod; i.a_2 = MediaPeriod.Callback (onPrepared / onContinueLoadingRequested).
package com.google.android.exoplayer2.e;

import java.io.IOException;

public interface i {

	interface a_2 {
		void a(i mediaPeriod);
	}

	// prepare
	void a(a_2 callback, long positionUs);

	// maybeThrowPrepareError
	void c() throws IOException;

	// getTrackGroups
	r d();

	// selectTracks
	long a(com.google.android.exoplayer2.trackselection.TrackSelection[] selections, boolean[] mayRetainStreamFlags, m[] streams,
			boolean[] streamResetFlags, long positionUs);

	// discardBuffer
	void a(long positionUs);

	// continueLoading
	boolean b(long positionUs);

	// getNextLoadPositionUs
	long e();

	// readDiscontinuity
	long f();

	// getBufferedPositionUs
	long g();

	// seekToUs
	long c(long positionUs);
}
