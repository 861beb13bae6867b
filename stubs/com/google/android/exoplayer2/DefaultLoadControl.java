// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// there is no buffering policy in it.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
