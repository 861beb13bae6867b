// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// c_2 = DefaultLoadControl (no buffering policy in this stand-in).
package com.google.android.exoplayer2;

public class c_2 {
}
