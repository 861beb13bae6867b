// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// with the whole-sample append appendSampleData(ByteBuffer) that the project's period uses.
package com.google.android.exoplayer2.extractor;

import java.nio.ByteBuffer;

public interface TrackOutput {
	void format(com.google.android.exoplayer2.Format format);

	// appends the remaining bytes of buffer as sample data
	void appendSampleData(ByteBuffer buffer);

	void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
