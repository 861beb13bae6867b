// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// here it only hands the Context to the player.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
	final Context context;

	public DefaultRenderersFactory(Context context) {
		this.context = context.getApplicationContext();
	}
}
