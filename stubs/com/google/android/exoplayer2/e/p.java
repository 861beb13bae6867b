// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.p = source.SinglePeriodTimeline.
package com.google.android.exoplayer2.e;

import com.google.android.exoplayer2.w;

public final class p extends w {
	public p(long durationUs, boolean isSeekable) {
	}
}
