// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// v = SimpleExoPlayer. This stand-in plays each media source's audio through android.media.MediaPlayer:
// e.f is one file, e.c plays its sources in turn, e.h loops. A source it cannot open (e.g. the project's
// native-decoder source) is reported as a player error. State changes and errors reach the listeners
// on the player's thread, never inside the call that caused them.
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class v implements f_2 {
	private final Context context;
	private final Handler handler;
	private final CopyOnWriteArrayList<f_2.a_2> listeners = new CopyOnWriteArrayList<>();
	private int streamType = AudioManager.STREAM_MUSIC;
	private boolean playWhenReady;
	private float volume = 1.0f;
	private int playbackState = 1;
	private final ArrayList<Uri> playlist = new ArrayList<>();
	private boolean looping;
	private int index;
	private MediaPlayer mediaPlayer;
	private boolean mediaPlayerPrepared;

	public v(d_2 renderersFactory, com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector, c_2 loadControl) {
		this.context = renderersFactory.context;
		Looper looper = Looper.myLooper();
		this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	// setAudioStreamType
	public void a(int streamType) {
		this.streamType = streamType;
	}

	// addListener
	public void a(f_2.a_2 listener) {
		listeners.add(listener);
	}

	// setPlayWhenReady
	public void a(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady) {
			return;
		}
		this.playWhenReady = playWhenReady;
		if (mediaPlayer != null && mediaPlayerPrepared) {
			if (playWhenReady) {
				mediaPlayer.start();
			} else {
				mediaPlayer.pause();
			}
		}
		postState();
	}

	// setVolume
	public void a(float volume) {
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}

	// prepare
	public void a(com.google.android.exoplayer2.source.MediaSource mediaSource) {
		releaseMediaPlayer();
		handler.removeCallbacksAndMessages(null);
		playlist.clear();
		looping = false;
		index = 0;
		if (!flatten(mediaSource) || playlist.isEmpty()) {
			setState(1);
			postError(new e_2("unsupported media source " + mediaSource, null));
			return;
		}
		openItem();
	}

	// getPlaybackState
	public int a() {
		return playbackState;
	}

	// getPlayWhenReady
	public boolean b() {
		return playWhenReady;
	}

	// stop
	public void c() {
		releaseMediaPlayer();
		handler.removeCallbacksAndMessages(null);
		setState(1);
	}

	// release
	public void d() {
		releaseMediaPlayer();
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
		playbackState = 1;
	}

	private boolean flatten(com.google.android.exoplayer2.source.MediaSource source) {
		if (source instanceof com.google.android.exoplayer2.source.ExtractorMediaSource) {
			playlist.add(((com.google.android.exoplayer2.source.ExtractorMediaSource) source).uri);
			return true;
		} else if (source instanceof com.google.android.exoplayer2.source.ConcatenatingMediaSource) {
			for (com.google.android.exoplayer2.source.MediaSource child : ((com.google.android.exoplayer2.source.ConcatenatingMediaSource) source).sources) {
				if (!flatten(child)) {
					return false;
				}
			}
			return true;
		} else if (source instanceof com.google.android.exoplayer2.source.LoopingMediaSource) {
			looping = true;
			return flatten(((com.google.android.exoplayer2.source.LoopingMediaSource) source).source);
		}
		return false;
	}

	private void openItem() {
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		mediaPlayerPrepared = false;
		setState(2);
		try {
			player.setAudioStreamType(streamType);
			player.setVolume(volume, volume);
			player.setLooping(looping && playlist.size() == 1);
			Uri uri = playlist.get(index);
			if ("asset".equals(uri.getScheme())) {
				AssetFileDescriptor afd = context.getAssets().openFd(uri.getPath().substring(1));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(context, uri);
			}
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (mp != mediaPlayer) {
						return;
					}
					mediaPlayerPrepared = true;
					if (playWhenReady) {
						mp.start();
					}
					setState(3);
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mp != mediaPlayer || mp.isLooping()) {
						return;
					}
					if (index + 1 < playlist.size() || looping) {
						index = (index + 1) % playlist.size();
						releaseMediaPlayer();
						openItem();
					} else {
						setState(4);
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mp == mediaPlayer) {
						fail(new e_2("MediaPlayer error " + what + "/" + extra, null));
					}
					return true;
				}
			});
			player.prepareAsync();
		} catch (Exception e) {
			fail(new e_2("cannot open " + playlist.get(index), e));
		}
	}

	private void fail(e_2 error) {
		releaseMediaPlayer();
		setState(1);
		postError(error);
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			MediaPlayer old = mediaPlayer;
			mediaPlayer = null;
			mediaPlayerPrepared = false;
			old.release();
		}
	}

	private void setState(int state) {
		if (playbackState != state) {
			playbackState = state;
			postState();
		}
	}

	private void postState() {
		final boolean pwr = playWhenReady;
		final int state = playbackState;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (f_2.a_2 listener : listeners) {
					listener.a(pwr, state);
				}
			}
		});
	}

	private void postError(final e_2 error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (f_2.a_2 listener : listeners) {
					listener.a(error);
				}
			}
		});
	}
}
