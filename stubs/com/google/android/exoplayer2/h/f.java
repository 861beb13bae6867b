// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// h.f = upstream.DataSource; h.f.a_2 = DataSource.Factory.
package com.google.android.exoplayer2.h;

public interface f {

	interface a_2 {
	}
}
