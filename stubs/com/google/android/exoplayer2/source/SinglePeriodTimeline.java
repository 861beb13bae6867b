// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

public final class SinglePeriodTimeline extends Timeline {
	public SinglePeriodTimeline(long durationUs, boolean isSeekable) {
	}
}
