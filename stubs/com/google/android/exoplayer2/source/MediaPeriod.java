// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.io.IOException;

/**
 * Unlike the library's, this MediaPeriod extends no SequenceableLoader; its Callback declares
 * onContinueLoadingRequested itself.
 */
public interface MediaPeriod {

	interface Callback {
		void onPrepared(MediaPeriod mediaPeriod);

		void onContinueLoadingRequested(MediaPeriod source);
	}

	void prepare(Callback callback, long positionUs);

	void maybeThrowPrepareError() throws IOException;

	TrackGroupArray getTrackGroups();

	long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
			boolean[] streamResetFlags, long positionUs);

	void discardBuffer(long positionUs);

	boolean continueLoading(long positionUs);

	long getNextLoadPositionUs();

	long readDiscontinuity();

	long getBufferedPositionUs();

	long seekToUs(long positionUs);
}
