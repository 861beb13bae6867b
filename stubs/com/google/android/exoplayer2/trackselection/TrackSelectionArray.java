// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// here a parameter type only.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
