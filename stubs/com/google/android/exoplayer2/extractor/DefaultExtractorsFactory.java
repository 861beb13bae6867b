// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// the stand-in player leaves extraction to MediaPlayer.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
