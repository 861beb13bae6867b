// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// this one plays each media source's audio through android.media.MediaPlayer: ExtractorMediaSource is
// one file, ConcatenatingMediaSource plays its sources in turn, LoopingMediaSource loops. A source it
// cannot open (e.g. the project's native-decoder source) is reported as a player error. State changes
// and errors reach the listeners on the player's thread, never inside the call that caused them.
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
	private final Context context;
	private final Handler handler;
	private final CopyOnWriteArrayList<ExoPlayer.EventListener> listeners = new CopyOnWriteArrayList<>();
	private int streamType = AudioManager.STREAM_MUSIC;
	private boolean playWhenReady;
	private float volume = 1.0f;
	private int playbackState = STATE_IDLE;
	private final ArrayList<Uri> playlist = new ArrayList<>();
	private boolean looping;
	private int index;
	private MediaPlayer mediaPlayer;
	private boolean mediaPlayerPrepared;

	/**
	 * The track selector and the load control are ignored here; the library's player uses them to
	 * pick tracks and to decide how much to buffer.
	 */
	public SimpleExoPlayer(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
		this.context = renderersFactory.context;
		Looper looper = Looper.myLooper();
		this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void setAudioStreamType(int streamType) {
		// This takes effect only when the next item is opened, while the library passes the stream
		// type to its audio renderers at once.
		this.streamType = streamType;
	}

	public void addListener(ExoPlayer.EventListener listener) {
		listeners.add(listener);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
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

	public void setVolume(float volume) {
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}

	public void prepare(MediaSource mediaSource) {
		releaseMediaPlayer();
		handler.removeCallbacksAndMessages(null);
		playlist.clear();
		looping = false;
		index = 0;
		if (!flatten(mediaSource) || playlist.isEmpty()) {
			setState(STATE_IDLE);
			postError(new ExoPlaybackException("unsupported media source " + mediaSource, null));
			return;
		}
		openItem();
	}

	public int getPlaybackState() {
		return playbackState;
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void stop() {
		releaseMediaPlayer();
		handler.removeCallbacksAndMessages(null);
		setState(STATE_IDLE);
	}

	public void release() {
		releaseMediaPlayer();
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
		playbackState = STATE_IDLE;
	}

	private boolean flatten(MediaSource source) {
		if (source instanceof ExtractorMediaSource) {
			playlist.add(((ExtractorMediaSource) source).uri);
			return true;
		} else if (source instanceof ConcatenatingMediaSource) {
			for (MediaSource child : ((ConcatenatingMediaSource) source).sources) {
				if (!flatten(child)) {
					return false;
				}
			}
			return true;
		} else if (source instanceof LoopingMediaSource) {
			looping = true;
			return flatten(((LoopingMediaSource) source).source);
		}
		return false;
	}

	private void openItem() {
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		mediaPlayerPrepared = false;
		setState(STATE_BUFFERING);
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
					setState(STATE_READY);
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
						setState(STATE_ENDED);
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mp == mediaPlayer) {
						fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
					}
					return true;
				}
			});
			player.prepareAsync();
		} catch (Exception e) {
			fail(new ExoPlaybackException("cannot open " + playlist.get(index), e));
		}
	}

	private void fail(ExoPlaybackException error) {
		releaseMediaPlayer();
		setState(STATE_IDLE);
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
				for (ExoPlayer.EventListener listener : listeners) {
					listener.onPlayerStateChanged(pwr, state);
				}
			}
		});
	}

	private void postError(final ExoPlaybackException error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ExoPlayer.EventListener listener : listeners) {
					listener.onPlayerError(error);
				}
			}
		});
	}
}
