// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// the stand-in player opens sources with its own Context.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
	public DefaultDataSourceFactory(Context context, String userAgent) {
	}
}
