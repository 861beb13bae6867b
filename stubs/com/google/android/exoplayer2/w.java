// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// w = Timeline; w.a_2 = Timeline.Period.
package com.google.android.exoplayer2;

public abstract class w {

	public static final class a_2 {
	}
}
