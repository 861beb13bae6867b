// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// f_2 = ExoPlayer; f_2.a_2 = ExoPlayer.EventListener.
package com.google.android.exoplayer2;

public interface f_2 {

	interface a_2 {
		// onTimelineChanged
		void a(w timeline, Object manifest);

		// onTracksChanged
		void a(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections);

		// onLoadingChanged
		void a(boolean isLoading);

		// onPlayerStateChanged: 1 IDLE, 2 BUFFERING, 3 READY, 4 ENDED
		void a(boolean playWhenReady, int playbackState);

		// onRepeatModeChanged
		void a(int repeatMode);

		// onPlayerError
		void a(e_2 error);

		// onPlaybackParametersChanged
		void a(p playbackParameters);
	}
}
