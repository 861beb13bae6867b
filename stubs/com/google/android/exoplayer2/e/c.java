// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.c = source.ConcatenatingMediaSource: its sources play one after another (see v).
package com.google.android.exoplayer2.e;

import com.google.android.exoplayer2.f_2;

import java.io.IOException;

public final class c implements j {
	public final j[] sources;

	public c(j... sources) {
		this.sources = sources;
	}

	@Override
	public void a(f_2 player, boolean isTopLevelSource, a_2 listener) {
		for (j source : sources) {
			source.a(player, false, listener);
		}
	}

	@Override
	public void a() throws IOException {
		for (j source : sources) {
			source.a();
		}
	}

	@Override
	public i a(b id, com.google.android.exoplayer2.upstream.Allocator allocator) {
		return sources[id.b].a(new b(0), allocator);
	}

	@Override
	public void a(i mediaPeriod) {
	}

	@Override
	public void b() {
		for (j source : sources) {
			source.b();
		}
	}
}
