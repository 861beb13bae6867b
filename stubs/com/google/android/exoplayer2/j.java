// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// j = Format (audio sample formats only), plus the platform MediaFormat it was made from.
package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.util.List;

public final class j {
	public final String f;		// sampleMimeType
	private MediaFormat mediaFormat;

	private j(String sampleMimeType) {
		this.f = sampleMimeType;
	}

	// createAudioSampleFormat
	public static j a(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
			int channelCount, int sampleRate, List<byte[]> initializationData, Object drmInitData,
			int selectionFlags, String language) {
		return new j(sampleMimeType);
	}

	// keeps the platform format the sample format was converted from
	public void a(MediaFormat mediaFormat) {
		this.mediaFormat = mediaFormat;
	}
}
