// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.f = source.ExtractorMediaSource: one media file; the stand-in player (v) opens its uri with MediaPlayer
// and reads no periods from it.
package com.google.android.exoplayer2.e;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.f_2;

public final class f implements j {
	public final Uri uri;

	public f(Uri uri, com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory,
			com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
		this.uri = uri;
	}

	@Override
	public void a(f_2 player, boolean isTopLevelSource, a_2 listener) {
		listener.a(new p(-9223372036854775807L, false), null);
	}

	@Override
	public void a() {
	}

	@Override
	public i a(b id, com.google.android.exoplayer2.upstream.Allocator allocator) {
		throw new UnsupportedOperationException("the stand-in player plays the uri through MediaPlayer");
	}

	@Override
	public void a(i mediaPeriod) {
	}

	@Override
	public void b() {
	}
}
