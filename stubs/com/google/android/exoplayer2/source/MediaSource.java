// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.IOException;

public interface MediaSource {

	interface Listener {
		void onSourceInfoRefreshed(Timeline timeline, Object manifest);
	}

	/**
	 * Unlike the library's, this MediaPeriodId has no equals or hashCode, so ids with equal
	 * indices are unequal.
	 */
	final class MediaPeriodId {
		public final int periodIndex;

		public MediaPeriodId(int periodIndex) {
			this.periodIndex = periodIndex;
		}
	}

	void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener);

	void maybeThrowSourceInfoRefreshError() throws IOException;

	MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator);

	void releasePeriod(MediaPeriod mediaPeriod);

	void releaseSource();
}
