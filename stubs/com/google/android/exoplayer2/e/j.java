// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.j = source.MediaSource; j.a_2 = MediaSource.Listener; j.b = MediaSource.MediaPeriodId.
package com.google.android.exoplayer2.e;

import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.w;

import java.io.IOException;

public interface j {

	interface a_2 {
		// onSourceInfoRefreshed
		void a(w timeline, Object manifest);
	}

	final class b {
		public final int b;	// periodIndex

		public b(int periodIndex) {
			this.b = periodIndex;
		}
	}

	// prepareSource
	void a(f_2 player, boolean isTopLevelSource, a_2 listener);

	// maybeThrowSourceInfoRefreshError
	void a() throws IOException;

	// createPeriod
	i a(b id, com.google.android.exoplayer2.upstream.Allocator allocator);

	// releasePeriod
	void a(i mediaPeriod);

	// releaseSource
	void b();
}
