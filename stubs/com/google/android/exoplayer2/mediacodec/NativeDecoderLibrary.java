// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// the loader of the native decoder library. The native library is not part of this build, so it reports
// it unavailable.
package com.google.android.exoplayer2.mediacodec;

public final class NativeDecoderLibrary {
	public static boolean isAvailable() {
		return false;
	}
}
