// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// util.h = util.MimeTypes.
package com.google.android.exoplayer2.util;

public final class h {
	// isAudio
	public static boolean a(String mimeType) {
		return mimeType != null && mimeType.startsWith("audio/");
	}

	// isVideo
	public static boolean b(String mimeType) {
		return mimeType != null && mimeType.startsWith("video/");
	}
}
