// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// its source repeats without end (see SimpleExoPlayer).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.IOException;

public final class LoopingMediaSource implements MediaSource {
	public final MediaSource source;

	public LoopingMediaSource(MediaSource source) {
		this.source = source;
	}

	@Override
	public void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener) {
		// The child's timeline reaches the listener unchanged; the library first wraps it in a
		// timeline that repeats.
		source.prepareSource(player, false, listener);
	}

	@Override
	public void maybeThrowSourceInfoRefreshError() throws IOException {
		source.maybeThrowSourceInfoRefreshError();
	}

	@Override
	public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
		return source.createPeriod(id, allocator);
	}

	@Override
	public void releasePeriod(MediaPeriod mediaPeriod) {
		source.releasePeriod(mediaPeriod);
	}

	@Override
	public void releaseSource() {
		source.releaseSource();
	}
}
