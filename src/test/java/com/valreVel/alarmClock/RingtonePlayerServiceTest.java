/*
 * Drives RingtonePlayerService directly through play and stopAlarm, and checks what MediaPlayer,
 * AudioManager, Vibrator and NotificationManager see. The cases cover looping, stream volume from
 * the stored ratio, a rising fade-in, the vibration pattern, falling back to a default asset when
 * a URI fails, dismissal from the ringing notification, staying alive after unbind while playing,
 * and song sources read from content providers. Every MediaPlayer the service creates is recorded
 * in creation order, so a test refers to a player by its index.
 */
package com.valreVel.alarmClock;

import android.content.pm.PackageInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtonePlayerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener. Index 0 is the first player the service made, and later ones
	 * are fallbacks or next songs.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The static flag would otherwise carry over from an earlier test.
		RingtonePlayerService.alarmPlaying = false;
		// Every source reports 60000 ms with no prepare delay; the playlist test relies on that
		// length to end the first song.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Builds an unsaved alarm that plays a system sound from uri; tests that need it stored save
	 * it themselves.
	 */
	private static AlarmConfig systemSoundAlarm(long id, int type, String uri) {
		AlarmConfig alarm = new AlarmConfig();
		alarm.mId = id;
		alarm.mType = type;
		alarm.mRingtoneType = AlarmConfig.RINGTONE_SYSTEM_SOUNDS;
		alarm.mRingtoneUri = uri;
		return alarm;
	}

	@Test
	public void playsAlarmUriLoopedWithVolumeFadeInAndVibration() throws Exception {
		AlarmPrefs.setRingtoneVolume(app, 0.5f);
		AlarmPrefs.setVibrate(app, true);
		String uri = "content://media/internal/audio/media/12";
		RingtonePlayerService service = Robolectric.buildService(RingtonePlayerService.class).create().get();
		service.play(systemSoundAlarm(7, AlarmConfig.TYPE_TIME, uri));
		shadowOf(Looper.getMainLooper()).idle();

		ShadowMediaPlayer shadow = shadowOf(players.get(players.size() - 1));
		assertEquals(DataSource.toDataSource(app, Uri.parse(uri)), shadow.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertTrue(players.get(players.size() - 1).isLooping());
		assertTrue(RingtonePlayerService.alarmPlaying);
		AudioManager audio = app.getSystemService(AudioManager.class);
		// A ratio of 0.5 sets the alarm stream to half its maximum, rounded: a maximum of 7 gives
		// 4.
		assertEquals(Math.round(0.5f * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)),
				audio.getStreamVolume(AudioManager.STREAM_ALARM));

		// The fade-in raises the player volume over time. After 300 ms of real time and 100 ms of
		// looper time, it is above where it began but not yet full.
		float startVolume = shadow.getLeftVolume();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shadow.getLeftVolume() > startVolume);
		assertTrue(shadow.getLeftVolume() < 1.0f);

		// 666 ms on, 1333 ms off: Vibrator waits for even entries and vibrates for odd ones
		long[] pattern = shadowOf(app.getSystemService(Vibrator.class)).getPattern();
		assertEquals(1333, pattern[0]);
		assertEquals(666, pattern[1]);

		// stopAlarm clears the flag and releases the player, which the shadow reports as END.
		service.stopAlarm();
		assertFalse(RingtonePlayerService.alarmPlaying);
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
	}

	@Test
	public void playerErrorFallsBackToTheDefaultAsset() throws Exception {
		String uri = "content://media/internal/audio/media/404";
		// Setting this URI as the data source throws IOException, so the first player fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(uri)), new IOException("gone"));
		RingtonePlayerService service = Robolectric.buildService(RingtonePlayerService.class).create().get();
		service.play(systemSoundAlarm(8, AlarmConfig.TYPE_TIME, uri));
		shadowOf(Looper.getMainLooper()).idle();

		// Two players exist: the one that failed, then the fallback, which plays a different
		// source and also loops.
		assertEquals(2, players.size());
		ShadowMediaPlayer fallback = shadowOf(players.get(1));
		assertNotEquals(DataSource.toDataSource(app, Uri.parse(uri)), fallback.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, fallback.getState());
		assertTrue(players.get(1).isLooping());
	}

	@Test
	public void dismissFromTheRingingNotificationStopsAndDeletesANap() throws Exception {
		AlarmConfig nap = systemSoundAlarm(9, AlarmConfig.TYPE_NAP, "content://media/internal/audio/media/12");
		AlarmStore.saveAlarm(app, nap);
		ServiceController<RingtonePlayerService> controller = Robolectric.buildService(RingtonePlayerService.class);
		RingtonePlayerService service = controller.create().get();
		service.play(nap);
		// The ringing notification for id 9 is shown directly, and its content intent is what the
		// test taps.
		AlarmNotifications.showAlarmRingingNotification(app, 9, 0);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		PendingIntent tap = shadowOf(nm).getNotification("AlarmRingingNotification", 9).contentIntent;
		tap.send();
		// The tap starts the service with the dismiss action, and that intent is delivered to this
		// instance through startCommand.
		Intent dismiss = shadowOf(app).getNextStartedService();
		assertEquals("com.valreVel.alarm.dismiss", dismiss.getAction());
		controller.withIntent(dismiss).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Dismiss stops the sound and cancels the notification, and because the alarm is a nap it
		// also deletes it.
		assertFalse(RingtonePlayerService.alarmPlaying);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertNull(shadowOf(nm).getNotification("AlarmRingingNotification", 9));
		assertNull(AlarmStore.getAlarmById(app, 9));
	}

	@Test
	public void unbindWhileTheAlarmBuffersKeepsTheServiceUntilItStops() {
		ServiceController<RingtonePlayerService> controller = Robolectric.buildService(RingtonePlayerService.class);
		// Bound first, so the unbind below is the last client leaving while the player is still
		// preparing.
		RingtonePlayerService service = controller.create().bind().get();
		service.play(systemSoundAlarm(12, AlarmConfig.TYPE_TIME, "content://media/internal/audio/media/12"));
		controller.unbind();
		// Unbinding must not stop the service while the alarm plays; only stopAlarm stops it.
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		service.stopAlarm();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	/** The companion player's provider: song rows with the columns the service reads. */
	public static class SongProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[]{"/sdcard/Music/first.m4a", "audio/mp4", 2});
			rows.addRow(new Object[]{"/sdcard/Music/second.m4a", "audio/mp4", 2});
			return rows;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The companion player's media table: one song with a local file, as the random pick reads it. */
	public static class PlayerMediaProvider extends SongProvider {
		/**
		 * Returns one row of four values, so the projection here must name four columns; the path
		 * in the row is what gets played.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[]{5L, "/sdcard/Music/only.m4a", "audio/mp4", 2});
			return rows;
		}
	}

	@Test
	public void randomSongComesFromTheCompanionPlayer() {
		// Installs the companion player package and registers its media provider under the
		// authority dtmedia.
		PackageInfo player = new PackageInfo();
		player.packageName = "com.valreVel.androidPlayer";
		shadowOf(app.getPackageManager()).installPackage(player);
		Robolectric.setupContentProvider(PlayerMediaProvider.class, "dtmedia");
		RingtonePlayerService service = Robolectric.buildService(RingtonePlayerService.class).create().get();
		AlarmConfig alarm = systemSoundAlarm(11, AlarmConfig.TYPE_TIME, null);
		alarm.mRingtoneType = AlarmConfig.RINGTONE_RANDOM_SONG;
		service.play(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		MediaPlayer last = players.get(players.size() - 1);
		// The file path from the provider row is played as a file URI.
		assertEquals(DataSource.toDataSource(app, Uri.parse("file:///sdcard/Music/only.m4a")), shadowOf(last).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last).getState());
		service.stopAlarm();
	}

	@Test
	public void songIsLoopedAndPlaylistMovesToItsNextSong() {
		// Registers SongProvider under songs.test, so both the song URI and the playlist URI below
		// are answered by it.
		Robolectric.setupContentProvider(SongProvider.class, "songs.test");
		DataSource first = DataSource.toDataSource(app, Uri.parse("file:///sdcard/Music/first.m4a"));
		DataSource second = DataSource.toDataSource(app, Uri.parse("file:///sdcard/Music/second.m4a"));
		RingtonePlayerService service = Robolectric.buildService(RingtonePlayerService.class).create().get();
		AlarmConfig alarm = systemSoundAlarm(10, AlarmConfig.TYPE_TIME, "content://songs.test/media/1");
		alarm.mRingtoneType = AlarmConfig.RINGTONE_SONGS;
		service.play(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// A single song plays the first row and loops.
		assertEquals(first, shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isLooping());

		// The same alarm object is reused as a playlist, and playing it creates a second player.
		alarm.mRingtoneType = AlarmConfig.RINGTONE_PLAYLISTS;
		alarm.mRingtoneUri = "content://songs.test/playlists/3/members";
		service.play(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first, shadowOf(players.get(1)).getDataSource());
		// Advancing 61 s passes the 60000 ms length from the media info, so the first playlist
		// song completes and a third player starts on the second row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(second, shadowOf(players.get(2)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());
		service.stopAlarm();
	}
}
