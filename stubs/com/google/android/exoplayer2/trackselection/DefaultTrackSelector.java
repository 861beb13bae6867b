// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// the stand-in player plays the one audio track MediaPlayer picks.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
}
