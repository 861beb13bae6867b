// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2;

public final class C {
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;

	public static final int RESULT_NOTHING_READ = -3;
	public static final int RESULT_BUFFER_READ = -4;
	public static final int RESULT_FORMAT_READ = -5;

	public static final int BUFFER_FLAG_KEY_FRAME = 1;
	public static final int BUFFER_FLAG_END_OF_STREAM = 4;
	public static final int BUFFER_FLAG_DECODE_ONLY = 0x80000000;
}
