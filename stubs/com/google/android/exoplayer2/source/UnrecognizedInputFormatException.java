// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

public final class UnrecognizedInputFormatException extends IOException {
	public UnrecognizedInputFormatException(String message, Uri uri) {
		// The uri is dropped here; the library keeps it in a public field.
		super(message);
	}
}
