// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// its sources play one after another (see SimpleExoPlayer).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.IOException;

public final class ConcatenatingMediaSource implements MediaSource {
	public final MediaSource[] sources;

	public ConcatenatingMediaSource(MediaSource... sources) {
		this.sources = sources;
	}

	@Override
	public void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener) {
		for (MediaSource source : sources) {
			// Each child reports its own timeline straight to this listener; the library reports
			// one timeline that combines all the children.
			source.prepareSource(player, false, listener);
		}
	}

	@Override
	public void maybeThrowSourceInfoRefreshError() throws IOException {
		for (MediaSource source : sources) {
			source.maybeThrowSourceInfoRefreshError();
		}
	}

	@Override
	public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
		return sources[id.periodIndex].createPeriod(new MediaPeriodId(0), allocator);
	}

	@Override
	public void releasePeriod(MediaPeriod mediaPeriod) {
	}

	@Override
	public void releaseSource() {
		for (MediaSource source : sources) {
			source.releaseSource();
		}
	}
}
