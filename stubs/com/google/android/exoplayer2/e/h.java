// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.h = source.LoopingMediaSource: its source repeats without end (see v).
package com.google.android.exoplayer2.e;

import com.google.android.exoplayer2.f_2;

import java.io.IOException;

public final class h implements j {
	public final j source;

	public h(j source) {
		this.source = source;
	}

	@Override
	public void a(f_2 player, boolean isTopLevelSource, a_2 listener) {
		source.a(player, false, listener);
	}

	@Override
	public void a() throws IOException {
		source.a();
	}

	@Override
	public i a(b id, com.google.android.exoplayer2.upstream.Allocator allocator) {
		return source.a(id, allocator);
	}

	@Override
	public void a(i mediaPeriod) {
		source.a(mediaPeriod);
	}

	@Override
	public void b() {
		source.b();
	}
}
