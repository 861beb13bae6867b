// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// h.k = upstream.DefaultDataSourceFactory (the stand-in player opens sources with its own Context).
package com.google.android.exoplayer2.h;

import android.content.Context;

public final class k implements f.a_2 {
	public k(Context context, String userAgent) {
	}
}
