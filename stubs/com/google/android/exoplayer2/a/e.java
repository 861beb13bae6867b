// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// a.e = decoder.DecoderInputBuffer.
package com.google.android.exoplayer2.a;

import java.nio.ByteBuffer;

public class e {
	public ByteBuffer b;
	public long c;
	public int flags;
}
