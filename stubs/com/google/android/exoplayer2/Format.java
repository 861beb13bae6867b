// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// audio sample formats only, plus the platform MediaFormat it was made from.
package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.util.List;

public final class Format {
	public final String sampleMimeType;
	private MediaFormat mediaFormat;

	private Format(String sampleMimeType) {
		this.sampleMimeType = sampleMimeType;
	}

	public static Format createAudioSampleFormat(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
			int channelCount, int sampleRate, List<byte[]> initializationData, Object drmInitData,
			int selectionFlags, String language) {
		// Only the MIME type is kept and every other argument is ignored, whereas the library's
		// Format stores each of them in a public field.
		return new Format(sampleMimeType);
	}

	// keeps the platform format the sample format was converted from
	public void setMediaFormat(MediaFormat mediaFormat) {
		this.mediaFormat = mediaFormat;
	}
}
