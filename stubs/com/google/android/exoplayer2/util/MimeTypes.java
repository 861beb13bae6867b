// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.util;

public final class MimeTypes {
	public static boolean isAudio(String mimeType) {
		return mimeType != null && mimeType.startsWith("audio/");
	}

	public static boolean isVideo(String mimeType) {
		return mimeType != null && mimeType.startsWith("video/");
	}
}
