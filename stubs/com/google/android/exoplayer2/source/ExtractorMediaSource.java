// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// one media file: the stand-in player (SimpleExoPlayer) opens its uri with MediaPlayer and reads no
// periods from it.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
	public final Uri uri;

	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
			DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
		// The data source factory, the extractors factory, the event handler and the event
		// listener are all ignored here, unlike in the library.
		this.uri = uri;
	}

	@Override
	public void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener) {
		listener.onSourceInfoRefreshed(new SinglePeriodTimeline(-9223372036854775807L, false), null);
	}

	@Override
	public void maybeThrowSourceInfoRefreshError() {
	}

	@Override
	public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
		throw new UnsupportedOperationException("the stand-in player plays the uri through MediaPlayer");
	}

	@Override
	public void releasePeriod(MediaPeriod mediaPeriod) {
	}

	@Override
	public void releaseSource() {
	}
}
