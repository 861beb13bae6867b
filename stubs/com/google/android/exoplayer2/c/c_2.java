// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// c.c_2 = extractor.DefaultExtractorsFactory (the stand-in player leaves extraction to MediaPlayer).
package com.google.android.exoplayer2.c;

public final class c_2 {
}
