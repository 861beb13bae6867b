// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// g.f = trackselection.TrackSelectionArray (parameter type only).
package com.google.android.exoplayer2.g;

public final class f {
}
