/*
 * Plays an alarm's ringing sound on the alarm stream through ExoPlayer, and separately plays a
 * short preview of a given URI. play picks a media source from the alarm's ringtone type (system
 * sound, one song, a random song from a media provider, or a shuffled playlist cursor) and falls
 * back to a looping asset ringtone. It also fades the volume in through volumeHandler, holds a
 * partial wake lock and starts vibration. When a non-looping source ends, playerListener queues
 * the next random or playlist song, and on any error it switches to the default ringtone.
 * stopAlarm undoes all of this and stops the service unless a client is bound, and a dismiss
 * intent handled by onStartCommand calls it and also clears the alarm's notification and snooze.
 */
package com.valreVel.alarmClock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valreVel.media.DTMediaSource;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class RingtonePlayerService extends Service
{
	private static String TAG = RingtonePlayerService.class.getSimpleName();
	private static final Uri DEFAULT_RINGTONE_URI = Uri.parse("asset:///Oxygen.ogg");	// app's default ringtone

	/**
	 * Static so that other classes and later play calls can see whether a sound is already
	 * ringing; play sets it and stopAlarm clears it.
	 */
	public static boolean alarmPlaying = false; // true while an alarm is sounding
	/**
	 * Id of the alarm last started by play; stopAlarm leaves it at that alarm's id rather than
	 * resetting it to -1.
	 */
	public static long currentAlarmId = -1;
	/**
	 * Latest start id recorded by handleDismiss, passed to stopSelf so the service stops only if
	 * no newer start request has arrived.
	 */
	private int startId;

	private AlarmConfig alarmConfig;	// configuration of alarm that triggered this service

	/**
	 * Created fresh by each play call and released by stopAlarm; null means no alarm sound exists.
	 */
	private SimpleExoPlayer player = null;
	private boolean hasAudioFocus;		// Whether the media player currently holds audio focus or not
	private Cursor playlistCursor;		// MediaPlayback cursor when playing songs/albums
    /**
     * Set by onBind and onRebind and cleared by onUnbind; while true, stopAlarm leaves the service
     * running for the bound client.
     */
    private boolean bound = false;

	/**
	 * Filled in onCreate; createMediaSource sends songs whose MIME type is in this list to
	 * DTMediaSource.
	 */
	private ArrayList<String> supportedMimeTypes = null;
	private DataSource.Factory dataSourceFactory = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Both values are milliseconds as measured by volumeHandler; fadeDuration starts at 1 and
	 * startFade keeps it at least 1, so the ratio never divides by zero.
	 */
	private double fadeDuration = 1, fadeElapsed = 0;
	private float volume = 0.f;

	/**
	 * Drives the fade-in: message 0 from startFade applies the current level and stamps the tick
	 * time, and each message 1 adds the milliseconds since the last tick and reposts itself every
	 * 50 ms until the fade is complete.
	 */
	private Handler volumeHandler = new Handler()
	{
		double lastTickTime = 0, elapsedMs;
		public void handleMessage(Message msg)
		{
			// Only message 1 adds elapsed time, because message 0 arrives with lastTickTime unset
			// or stale, and counting from it would jump straight to full volume.
			if (msg.what == 1) {
				elapsedMs = System.currentTimeMillis() - lastTickTime;
				fadeElapsed += elapsedMs;
				fadeElapsed = Math.min(fadeDuration, fadeElapsed);
			}

			// Linear progress is reshaped by VolumeCurve.exponentialCurve; for example, a 10000 ms
			// fade after 2500 ms gives 0.25 before the curve is applied.
			volume = (float)(fadeElapsed / fadeDuration);
			volume = VolumeCurve.exponentialCurve(volume);
			if (player != null) {
				player.setVolume(volume);
			}

			// Stamped after the volume change so that the next message 1 measures from this tick.
			lastTickTime = System.currentTimeMillis();

			// Reposting stops once the clamp above has made fadeElapsed equal to fadeDuration, so
			// the last tick always lands on full progress.
			if (fadeElapsed < fadeDuration) {
				sendEmptyMessageDelayed(1, 50);
			}
		}
	};

	private SimpleExoPlayer snoozePlayer = null;

	/**
	 * Listener for the preview player created in playUri; only the ended state and errors are
	 * acted on.
	 */
	private ExoPlayer.EventListener snoozeListener = new ExoPlayer.EventListener()
	{
		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest) {

		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// The snooze player is dropped once, after its source list has finished.
			if (playbackState == ExoPlayer.STATE_ENDED) {
				snoozePlayer.release();
				snoozePlayer = null;
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {

		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			Log.d(TAG, "sample onPlayerError", error);
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {

		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters parameters) {

		}
	};

	// Logs audio focus changes.
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			Log.d(TAG,"onAudioFocusChange: " + focusChange);
    	}
    };

	/**
	 * Listener for the alarm player; only the ended state and errors change playback, and the
	 * other callbacks are empty.
	 */
	private ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener()
	{
		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest) {

		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			Log.d(TAG, "onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + stateName(playbackState));

			// when playback ends, queue the next song or fall back to the default ringtone
			if (playbackState == ExoPlayer.STATE_ENDED) {
				MediaSource mediaSource = null;
				// Random-song and playlist sources are prepared without LoopingMediaSource, so
				// these are the types that end here; each end picks a new random song or the next
				// cursor row.
				if (alarmConfig.mRingtoneType == AlarmConfig.RINGTONE_RANDOM_SONG) {
					SongInfo songInfo = getRandomSong(getApplicationContext());
					if (songInfo != null) {
						Log.d(TAG, "random song: mimeType=" + songInfo.mimeType + ", audioCodec=" + songInfo.audioCodec + ", uri=" + songInfo.uri);

						mediaSource = createMediaSource(songInfo);
					}
				}
				else if (alarmConfig.mRingtoneType == AlarmConfig.RINGTONE_PLAYLISTS) {
					SongInfo songInfo = readSongInfo(playlistCursor);
					if (songInfo != null) {
						mediaSource = createMediaSource(songInfo);
					}
				}
				// Covers a failed song lookup and every other ringtone type by replacing the
				// finished source with the looping default ringtone.
				if (mediaSource == null)
					mediaSource = defaultMediaSource();
				player.prepare(mediaSource);
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {

		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			Log.d(TAG, "onPlayerError", error);
			// Any playback error replaces the current source with the looping default ringtone, so
			// the alarm keeps sounding.
			player.prepare(defaultMediaSource());
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {

		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters parameters) {

		}

		// Turns a player state constant into a label for the log line above; unrecognised values
		// give "UNKNOWN".
		private String stateName(int playerState) {
			String state;

			switch (playerState) {
				case ExoPlayer.STATE_IDLE:
					state = "IDLE";
					break;
				case ExoPlayer.STATE_BUFFERING:
					state = "BUFFERING";
					break;
				case ExoPlayer.STATE_ENDED:
					state = "ENDED";
					break;
				case ExoPlayer.STATE_READY:
					state = "READY";
					break;
				default:
					state = "UNKNOWN";
			}
			return state;
		}
	};


	Vibrator vibrator = null;

	/*
	 * Audio codec ids as stored in the media provider's AudioCodec column.
     */
	public enum AudioCodec {

		/**
		 * Lookups use AudioCodec.values()[n] with the stored number, so each constant must stay at
		 * the position equal to its val.
		 */
		Unknown(0),
		Mp3(1),
		Aac(2),
		Alac(3),
		Vorbis(4),
		Flac(5),
		Pcm(6),
		WmaV1(7),
		WmaV2(8),
		WmaPro(9),
		WmaLossless(10),
		Opus(11),
		Dts(12),
		Ac3(13),
		Dsd(14);

		private final int val;
		AudioCodec(int val) { this.val = val; }
	}

	/**
	 * Result of the media queries: a file URI built from LocalPath, plus the MIME type and codec
	 * that decide which media source class is used.
	 */
	private static class SongInfo {
		protected Uri uri;
		protected String mimeType;
		protected AudioCodec audioCodec;
	}

	/**
	 * Lets clients in the same process call the service's methods directly after binding.
	 */
	public class LocalBinder extends Binder {

		public RingtonePlayerService getService()
		{
			return RingtonePlayerService.this;
		}
	}

	@Override
	public void onCreate() {

		Context context = getApplicationContext();

		// Shared by every ExtractorMediaSource built here, including the asset default ringtone
		// and the preview.
		dataSourceFactory = new DefaultDataSourceFactory(context, "Sample Waker");

		// MIME types routed to DTMediaSource in createMediaSource; all others use
		// ExtractorMediaSource unless the codec is Dts.
		supportedMimeTypes = new ArrayList<>(Arrays.asList(new String[]{"audio/x-many", "audio/mpeg", "audio/flac",
				"audio/ogg", "audio/x-ms-wma", "audio/dsd", "audio/wav"}));
	}


    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        // Reached because onUnbind returns true, so a returning client marks the service bound
        // again.
        bound = true;
    }

	/**
	 * Shared by onStart and onStartCommand, and records startId for later stopSelf calls. A null
	 * intent, as when the system restarts this sticky service, or any other action does nothing
	 * else.
	 */
	void handleDismiss(Intent intent, int startId) {
		this.startId = startId;
		if (intent != null) {
			String action = intent.getAction();
			if("com.valreVel.alarm.dismiss".equals(action)) {
				try {
					// Errors from stopping are only printed, so the notification, snooze and
					// ringing-screen cleanup below still runs.
					stopAlarm();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Context context = getApplicationContext();
				long alarmId = intent.getLongExtra("AlarmId", -1L);
				AlarmNotifications.cancelAlarmRingingNotification(context, alarmId);
				AlarmStore.dismissSnooze(context, alarmId);
				RingingScreenActivity.sendKillBroadcast(context, -1L);

				AlarmConfig alarm = AlarmStore.getAlarmById(context, alarmId);
				if (alarm != null && (alarm.mType == AlarmConfig.TYPE_NAP || alarm.mType == AlarmConfig.TYPE_SLEEP_CYCLE)) {
					// these alarm types are removed once dismissed
					AlarmStore.deleteAlarmById(context, alarmId);
				}
			}
		}

	}

	@Override
	public void onStart(final Intent intent, int startId) {
		handleDismiss(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        handleDismiss(intent, startId);

		// START_STICKY has the system recreate the service after it is killed, and it then calls
		// again with a null intent.
		return START_STICKY;
	}

	public boolean isPlaying() {
		// Counts only the READY state with playWhenReady set; a buffering, idle, ended or paused
		// player reports false.
		return (player != null) ? player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY : false;
	}

	public boolean isPlayingAlarm(AlarmConfig alarm) {
		// Requires both a matching alarm id and active playback; before any play call it returns
		// false.
		return (alarmConfig != null) ? alarm.mId == alarmConfig.mId && isPlaying() : false;
	}

	private void startFade() {
		// Elapsed time is tracked in milliseconds, so the preference value is used as
		// milliseconds; for example, 30000 fades in over 30 seconds.
		fadeDuration = Math.max(1, AlarmPrefs.getFadeInDuration(getApplicationContext()));
		fadeElapsed = 0;
		volume = 0.f;
		// Message 0 applies volume 0 and stamps the start time without adding any elapsed time.
		volumeHandler.sendEmptyMessage(0);
	}

	/**
	 * Called before each preview and available to clients; snoozeListener also drops the player
	 * when playback ends.
	 */
	public void releaseSnoozePlayer() {
		if (snoozePlayer != null) {
			// there can be previous playback
			snoozePlayer.stop();
			snoozePlayer.release();
			snoozePlayer = null;
		}
	}

	/**
	 * Previews a URI on a separate player and is skipped while the alarm player is actually
	 * playing. The source is listed twice in a ConcatenatingMediaSource, so it plays two times and
	 * then snoozeListener releases the player. Stream volume comes from the default ringtone
	 * volume preference, and the player volume is full, with no fade.
	 */
	public synchronized void playUri(Uri uri) {
		if (!isPlaying()) {

			releaseSnoozePlayer();

			Context context = getApplicationContext();

			snoozePlayer = new SimpleExoPlayer(new DefaultRenderersFactory(context),
					new DefaultTrackSelector(),
					new DefaultLoadControl());

			snoozePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

			snoozePlayer.addListener(snoozeListener);

			snoozePlayer.setPlayWhenReady(true);

			// what is the preference-defined alarm volume?
			float newVolume = AlarmPrefs.readRingtoneVolume(getApplicationContext(), null); // uses default ringtone volume

			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The preference is a fraction of the stream maximum; for example, 0.5 with a maximum
			// of 7 gives 3.5, which rounds to 4.
			int setVolume = Math.round(newVolume * manager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
			manager.setStreamVolume(AudioManager.STREAM_ALARM, setVolume, 0);

			snoozePlayer.setVolume(1.0f);

			ExtractorMediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory,
					new DefaultExtractorsFactory(), null, null);

			ConcatenatingMediaSource mediaSourceList = new ConcatenatingMediaSource(
					new MediaSource[]{mediaSource, mediaSource});

			snoozePlayer.prepare(mediaSourceList);
		}
	}

	/**
	 * Wrapped in LoopingMediaSource so the asset ringtone repeats instead of reaching the ended
	 * state that would trigger another pick.
	 */
	private MediaSource defaultMediaSource() {
		ExtractorMediaSource mediaSource = new ExtractorMediaSource(DEFAULT_RINGTONE_URI,
				dataSourceFactory, new DefaultExtractorsFactory(), null, null);
		return new LoopingMediaSource(mediaSource);
	}

	private MediaSource createMediaSource(SongInfo songInfo) {

		Context context = getApplicationContext();
		MediaSource mediaSource;

		// Listed MIME types, and DTS audio of any MIME type, go through DTMediaSource.
		if (supportedMimeTypes.contains(songInfo.mimeType) ||
				songInfo.audioCodec == AudioCodec.Dts) {

			mediaSource = new DTMediaSource(context, songInfo.uri, null, null, null);
		} else {

			mediaSource = new ExtractorMediaSource(songInfo.uri, dataSourceFactory,
					new DefaultExtractorsFactory(), null, null);
		}

		return mediaSource;
	}

	/**
	 * Starts ringing for the given alarm and replaces any player left from an earlier call;
	 * stopAlarm reads the alarmConfig set here.
	 */
	public synchronized void play(AlarmConfig alarm)
	{
		MediaSource mediaSource = null;

		Context context = getApplicationContext();

		// Assigned before the check below, so the old alarm is compared with the new one, and
		// before playerListener can read the ringtone type.
		alarmConfig = alarm;

		if (alarmPlaying) {
			// Sound has already been triggered by another alarm. Delete that alarm if it is
			// of a type that is removed once it has rung.
			AlarmConfig oldAlarm = AlarmStore.getAlarmById(getApplicationContext(), currentAlarmId);
				if (oldAlarm != null && (oldAlarm.mType == AlarmConfig.TYPE_NAP ||
								oldAlarm.mType == AlarmConfig.TYPE_SLEEP_CYCLE)) {
				// The old alarm is deleted only when a different alarm takes over; the same id
				// ringing again keeps it.
				if (currentAlarmId != alarmConfig.mId) {
					AlarmStore.deleteAlarmById(getApplicationContext(), oldAlarm.mId);
				}
			}
		}

		if (wakeLock == null) {
			// keep the CPU running while the alarm sounds
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Not reference-counted, so the single release in stopAlarm frees it; the null check
			// above means repeated play calls acquire it only once.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}

		// Request audio focus for playback
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Use the alarm stream.
		int result = manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_ALARM,
				AudioManager.AUDIOFOCUS_GAIN);
		// Check the return value!
		hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		// Playback continues without focus; the flag only decides whether stopAlarm abandons
		// focus.
		if (!hasAudioFocus) {
			Log.e(TAG, "audio focus request failed");
		}

		if (player != null) {
			// there can be previous playback
			player.stop();
			player.release();
		}

		player = new SimpleExoPlayer(new DefaultRenderersFactory(context),
				new DefaultTrackSelector(),
				new DefaultLoadControl());

		player.setAudioStreamType(AudioManager.STREAM_ALARM);

		player.addListener(playerListener);

		player.setPlayWhenReady(true);
		// what is the preference-defined alarm volume?
		float newVolume = AlarmPrefs.readRingtoneVolume(getApplicationContext(), alarmConfig);

		// Stream volume comes from this alarm's volume preference, while the player volume starts
		// at 0 and startFade raises it.
		int setVolume = Math.round(newVolume * manager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		manager.setStreamVolume(AudioManager.STREAM_ALARM, setVolume, 0);

		player.setVolume(0.0f);
		startFade();

		try {
			if (alarmConfig.mRingtoneType == AlarmConfig.RINGTONE_SYSTEM_SOUNDS) {
				MediaSource source =
						new ExtractorMediaSource(Uri.parse(alarmConfig.mRingtoneUri),
								dataSourceFactory, new DefaultExtractorsFactory(),
								null, null);
				// played without looping if wrapping it fails
				mediaSource = source;
				mediaSource = new LoopingMediaSource(source);
			} else if (alarmConfig.mRingtoneType == AlarmConfig.RINGTONE_SONGS) {

				// A URI with no matching row gives null, and the default ringtone is used below.
				SongInfo songInfo = getSongInfo(context, Uri.parse(alarmConfig.mRingtoneUri));

				if (songInfo != null) {

					mediaSource = new LoopingMediaSource(createMediaSource(songInfo));
				}
			} else if (alarmConfig.mRingtoneType == AlarmConfig.RINGTONE_RANDOM_SONG) {

				// Not looped, so when the song ends playerListener prepares another random song.
				SongInfo songInfo = getRandomSong(context);

				if (songInfo != null) {

					Log.d(TAG, "random song: mimeType=" + songInfo.mimeType + ", audioCodec=" + songInfo.audioCodec + ", uri=" + songInfo.uri);

					mediaSource = createMediaSource(songInfo);
				}
			} else if (alarmConfig.mRingtoneType == AlarmConfig.RINGTONE_PLAYLISTS) {
				// Kept open in playlistCursor so playerListener can read the following rows;
				// stopAlarm closes it.
				playlistCursor = queryPlaylist(Uri.parse(alarmConfig.mRingtoneUri));

				SongInfo songInfo = readSongInfo(playlistCursor);
				if (songInfo != null) {

					mediaSource = createMediaSource(songInfo);
				}
			}
		} catch (Exception e) {
			// After any failure, mediaSource keeps whatever it held, and the null check below
			// substitutes the default ringtone.
			Log.e(TAG, "error playing ringtone", e);
		}

		if (mediaSource == null) {
			Log.d(TAG, "no mediaSource, fallback to default");
			mediaSource = defaultMediaSource();
		}

		player.prepare(mediaSource);

		if (AlarmPrefs.isVibrateEnabled(getApplicationContext())) {
			if (vibrator == null) {
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			}
			else {
				vibrator.cancel();
			}
			// Repeat index 2 loops the pattern from its third entry, so vibration continues until
			// vibrator.cancel is called by stopAlarm or by the next play.
			vibrator.vibrate(vibrationPattern(), 2);
		}

		alarmPlaying = true;
		// Set last, after the old-alarm check above has used the previous currentAlarmId.
		currentAlarmId = alarmConfig.mId;

		// The alarm-set notification stays hidden while ringing; stopAlarm shows it again through
		// showNextAlarmNotification.
		cancelAlarmSetNotification();
	}

	private void cancelAlarmSetNotification() {

		AlarmNotifications.cancelAlarmSetNotification(getApplicationContext());
	}

	/**
	 * Shows the notification only when the notification preference is on and an enabled alarm
	 * exists.
	 */
	private void showNextAlarmNotification() {

		if (AlarmPrefs.isNotificationShown(getApplicationContext())) {

			AlarmConfig alarm = AlarmStore.getNextEnabledAlarm(getApplicationContext());
			if (alarm != null) {
				AlarmNotifications.showAlarmSetNotification(getApplicationContext(), alarm.mId);
			}
		}
	}

	// Vibration pattern for the ringing alarm
	private long[] vibrationPattern() {
		// 666 ms on, 1333 ms off; 22 repetitions
		final long vibrate_on = 666;
		final long vibrate_off = 1333;

		// 22 pairs give 44 entries, alternating vibrate_off and vibrate_on: Vibrator reads each even
		// index as a pause and each odd index as vibration.
		long[] pattern = new long[22*2];
		for (int i = 0; i < pattern.length; i += 2) {
			pattern[i+0] = vibrate_off;
			pattern[i+1] = vibrate_on;
		}
		return pattern;
	}

	/**
	 * Preference key for the set of recently picked random songs, stored as "package:id" strings.
	 */
	private static final String RECENT_SONGS_KEY = "RecentRandomSongs2";

	private static boolean containsRecentSong(Context context, String uri) {
		Set<String> recentSongs = getRecentSongs(context);
		return recentSongs != null ? recentSongs.contains(uri) : false;
	}

	/**
	 * Copies the stored set before editing it, because SharedPreferences sets must not be changed
	 * in place, and keeps at most 10 entries: with 10 stored, one is removed before the new one is
	 * added.
	 */
	private static void addRecentSong(Context context, String uri) {
		Set<String> recentSongs = getRecentSongs(context);

		Set<String> newRecentSongs = recentSongs != null ? new LinkedHashSet<>(recentSongs) : new LinkedHashSet<String>();
		if (newRecentSongs.size() >= 10) {
			// drop the oldest entry
			Iterator<String> oldest = newRecentSongs.iterator();
			oldest.next();
			oldest.remove();
		}
		newRecentSongs.add(uri);
		// commit writes synchronously, so the entry is saved before the random pick is returned.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(RECENT_SONGS_KEY, newRecentSongs).commit();
	}

	private static Set<String> getRecentSongs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(RECENT_SONGS_KEY, null);
	}

	/**
	 * Reads the first row of the given content URI that passes the Type and LocalPath filter; any
	 * exception is logged and yields null, and the cursor is closed in every case.
	 */
	public static SongInfo getSongInfo(Context context, Uri uri) {
		SongInfo song = null;
		Cursor cursor = null;
		try {
			String whereClause = "Type=2 AND LocalPath IS NOT NULL";
			cursor = context.getContentResolver().query(uri, new String[]{
							"LocalPath",
							"MimeType",
							"AudioCodec"
					},
					whereClause, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					song = new SongInfo();
					// LocalPath is a file system path, so a file URI is built from it for the
					// players.
					song.uri = Uri.parse("file://" + cursor.getString(0));
					song.mimeType = cursor.getString(1);
					song.audioCodec = AudioCodec.values()[cursor.getInt(2)];
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error getting song info", e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return song;
	}

	/**
	 * Picks a random row from the "media" table of the package returned by
	 * AlarmUtils.getMediaPlayerPackage; returns null when there is no package, no rows or a query
	 * error.
	 */
	public static SongInfo getRandomSong(Context context) {

		SongInfo song = null;

		String packageName = AlarmUtils.getMediaPlayerPackage(context);
		if (packageName != null) {

			Uri uri = Uri.parse("content://" + packageName + "/media");

			Cursor cursor = null;
			try {
				String whereClause = "Type=2 AND LocalPath IS NOT NULL";
				cursor = context.getContentResolver().query(uri, new String[] {
								"_id",
								"LocalPath",
								"MimeType",
								"AudioCodec"
						},
						whereClause, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						// try to find a song that hasn't been recently played
						int count = cursor.getCount();
						int iteration = 0;
						// Up to 5 random positions are tried, and the first one not in the recent
						// set is recorded and used. If all 5 draws are recent, the row from the
						// fifth draw is used without being recorded; for example, with 3 rows that
						// are all recent, the fifth draw is played.
						while (iteration++ < 5) {
							cursor.moveToPosition(new Random().nextInt(count));
							long id = cursor.getLong(0);
							// Locale.US keeps the id digits in ASCII so that keys compare equal
							// under any device locale.
							String recentSong = String.format(Locale.US, "%s:%d", packageName, id);
							if (!containsRecentSong(context, recentSong)) {
								addRecentSong(context, recentSong);
								break;
							}
						}
						song = new SongInfo();
						song.uri = Uri.parse("file://" + cursor.getString(1));
						song.mimeType = cursor.getString(2);
						song.audioCodec = AudioCodec.values()[cursor.getInt(3)];
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error querying for random song", e);
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return song;
	}

	/**
	 * RANDOM() ordering shuffles the playlist once per query. An empty result is closed and turned
	 * into null, so readSongInfo returns null and play falls back to the default ringtone.
	 */
	private Cursor queryPlaylist(Uri playlistUri) {

		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(playlistUri,
					new String[] {
							"LocalPath",
							"MimeType",
							"AudioCodec"
					},
					"Type=2 AND LocalPath IS NOT NULL",
					null,
					"RANDOM()");
			if (cursor != null && cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "error getting playlist members", e);
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Advances one row per call. A new cursor starts before its first row, so the first call reads
	 * row 0, and after the last row it wraps to the first, replaying the same shuffled order.
	 */
	private static SongInfo readSongInfo(Cursor cursor) {
		SongInfo song = null;
		if (cursor != null) {
			if (cursor.moveToNext() || cursor.moveToFirst()) {
				song = new SongInfo();
				song.uri = Uri.parse("file://" + cursor.getString(0));
				song.mimeType = cursor.getString(1);
				song.audioCodec = AudioCodec.values()[cursor.getInt(2)];
			}
		}
		return song;
	}

	/** stops playback */
    public void stopAlarm()
    {
		// Releases the player, audio focus, playlist cursor, vibration and wake lock in turn, then
		// restores the next-alarm notification.
		if (player != null) {

			player.stop();
			player.release();
			player = null;
		}
		else {
			Log.e(TAG, "QA Report Please - Attempted to stop alarm, but player was not created.");
		}

		if (hasAudioFocus) {
			// Abandon audio focus when alarm stops
			AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			manager.abandonAudioFocus(audioFocusListener);
			hasAudioFocus = false;
		}

		if (playlistCursor != null) {
            playlistCursor.close();
            playlistCursor = null;
        }

		if (vibrator != null) {
			vibrator.cancel();
		}

		// currentAlarmId is left at the id of the alarm just stopped, not reset to -1.
		if (alarmPlaying) {
			alarmPlaying = false;
			currentAlarmId = alarmConfig.mId;
        }

		showNextAlarmNotification();

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		// A bound client keeps the service alive, and onUnbind stops it later; stopSelf with the
		// stored start id does nothing if a newer start request has arrived.
		if (!bound) {
			stopSelf(startId);
		}
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
    	bound = false;

		// An alarm still buffering or between songs keeps the service; stopAlarm stops it later.
		if (!alarmPlaying) {
			stopSelf(startId);
		}

    	// Returning true makes the system call onRebind for later binds.
    	return true;
    }
}
