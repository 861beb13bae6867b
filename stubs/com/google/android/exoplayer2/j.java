// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// j = Format (audio sample formats only), plus the platform MediaFormat it was made from.
package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.util.List;

public final class j {
	public final String a;		// id
	public final String f;		// sampleMimeType
	public final String codecs;
	public final int bitrate;
	public final int maxInputSize;
	public final int channelCount;
	public final int sampleRate;
	public final List<byte[]> initializationData;
	public final int selectionFlags;
	public final String language;
	private MediaFormat mediaFormat;

	private j(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize, int channelCount,
			int sampleRate, List<byte[]> initializationData, int selectionFlags, String language) {
		this.a = id;
		this.f = sampleMimeType;
		this.codecs = codecs;
		this.bitrate = bitrate;
		this.maxInputSize = maxInputSize;
		this.channelCount = channelCount;
		this.sampleRate = sampleRate;
		this.initializationData = initializationData;
		this.selectionFlags = selectionFlags;
		this.language = language;
	}

	// createAudioSampleFormat
	public static j a(String id, String sampleMimeType, String codecs, int bitrate, int maxInputSize,
			int channelCount, int sampleRate, List<byte[]> initializationData, Object drmInitData,
			int selectionFlags, String language) {
		return new j(id, sampleMimeType, codecs, bitrate, maxInputSize, channelCount, sampleRate,
				initializationData, selectionFlags, language);
	}

	// keeps the platform format the sample format was converted from
	public void a(MediaFormat mediaFormat) {
		this.mediaFormat = mediaFormat;
	}
}
