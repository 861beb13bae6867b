// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// d_2 = DefaultRenderersFactory: here it only hands the Context to the player.
package com.google.android.exoplayer2;

import android.content.Context;

public class d_2 {
	final Context context;

	public d_2(Context context) {
		this.context = context.getApplicationContext();
	}
}
