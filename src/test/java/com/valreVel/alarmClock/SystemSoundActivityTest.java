/*
 * Opens SystemSoundActivity for request 1003 with two fake internal sounds and a ringtone service
 * that records instead of playing. It taps the second sound and confirms. It then checks that the
 * tap asked the service to play that sound's URI, and that the result carries the same URI as data
 * and the title as RingtoneName. SoundsProvider answers for MediaStore.AUTHORITY and
 * PreviewService is bound for RingtonePlayerService, so both the list source and the preview can
 * be observed.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The system-sound list, started for request 1003 as RingtoneChooserActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSoundActivityTest {

	/** The device's internal sounds, as the media provider lists them to RingtoneManager. */
	public static class SoundsProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes whatever projection the caller asks for, so any column list works.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only internal-audio queries get rows; every other URI, external media included, gets
			// an empty cursor, which keeps the list at exactly two sounds.
			if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {
				addSound(cursor, projection, 11, "Bell");
				addSound(cursor, projection, 12, "Chime");
			}
			return cursor;
		}

		private static void addSound(MatrixCursor cursor, String[] projection, long id, String title) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// The _ID column gets the numeric id and every other requested column gets the
				// title, so whichever column names the sound is filled. For example, id 12 with
				// title Chime yields content URI .../12 and the name Chime.
				row[i] = MediaStore.Audio.Media._ID.equals(projection[i]) ? (Object) id : title;
			}
			cursor.addRow(row);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The ringtone service as the fragment binds it, keeping what it was asked to preview. */
	public static class PreviewService extends RingtonePlayerService {
		/**
		 * Null until playUri is called; the test reads it after the tap.
		 */
		Uri previewed;

		@Override
		public synchronized void playUri(Uri uri) {
			// Only records the URI, so no media playback runs during the test.
			previewed = uri;
		}
	}

	@Test
	public void tappedSoundIsPreviewedAndReturnedWithItsName() {
		Application app = RuntimeEnvironment.getApplication();
		// Registered under the media authority, so the activity's queries reach this provider.
		Robolectric.setupContentProvider(SoundsProvider.class, MediaStore.AUTHORITY);
		PreviewService service = new PreviewService();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RingtonePlayerService.class), service.new LocalBinder());

		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(app);
		BaseActivity.startForResultByConfig(sender, SystemSoundActivity.class, config, 1003);
		Intent intent = shadowOf(sender).getNextStartedActivityForResult().intent;
		SystemSoundActivity activity = Robolectric.buildActivity(SystemSoundActivity.class, intent).setup().get();
		// The dialog and its list appear through posted work, so the looper is drained first.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView sounds = (ListView) dialog.findViewById(android.R.id.list);
		assertEquals(2, sounds.getAdapter().getCount());
		// Position 1 is the second row the provider adds: Chime, id 12.
		sounds.performItemClick(sounds.getAdapter().getView(1, null, sounds), 1, 1);
		// INTERNAL_CONTENT_URI followed by the row id is the URI the tapped sound is expected to
		// resolve to.
		Uri chime = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/12");
		assertEquals(chime, service.previewed);

		// The result is read as finish() hands it on, before the dialog's later dismiss callback.
		dialog.findViewById(R.id.positive_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(chime, shadowOf(activity).getResultIntent().getData());
		assertEquals("Chime", shadowOf(activity).getResultIntent().getStringExtra("RingtoneName"));
	}
}
