// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// c.m = extractor.TrackOutput, with the whole-sample append a(ByteBuffer) that the project's period uses.
package com.google.android.exoplayer2.c;

import java.nio.ByteBuffer;

public interface m {
	// format
	void a(com.google.android.exoplayer2.Format format);

	// appends the remaining bytes of buffer as sample data
	void a(ByteBuffer buffer);

	// sampleMetadata
	void a(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
