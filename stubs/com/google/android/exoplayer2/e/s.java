// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// e.s = source.UnrecognizedInputFormatException.
package com.google.android.exoplayer2.e;

import android.net.Uri;

import java.io.IOException;

public final class s extends IOException {
	public s(String message, Uri uri) {
		super(message);
	}
}
