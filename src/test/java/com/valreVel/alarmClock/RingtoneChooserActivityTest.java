/*
 * Runs RingtoneChooserActivity the way AlarmConfigActivity would, and checks what it hands back
 * for each choice. Choosing a list index in its dialog starts a sub-picker with its own request
 * code. The sub-picker's result is returned with a RingtoneType, the URI as data and the sound's
 * name. ResultAtFinish records the result held at finish time, which is what reaches the caller. A
 * song chosen with no companion player installed instead shows an install dialog that opens the
 * store.
 */
package com.valreVel.alarmClock;

import android.provider.MediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The alarm-sound chooser, started for request 1000 as AlarmConfigActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneChooserActivityTest {

	/** The chooser, noting the result it holds when it calls finish(): on a device the caller gets that one. */
	public static class ResultAtFinish extends RingtoneChooserActivity {
		/**
		 * Static so that the test can read them after finish. Each finish overwrites them, so a
		 * test reads only its own result.
		 */
		static int handedOnCode;
		static Intent handedOn;

		@Override
		public void finish() {
			handedOnCode = shadowOf(this).getResultCode();
			handedOn = shadowOf(this).getResultIntent();
			super.finish();
		}
	}

	/**
	 * Takes the intent BaseActivity.startForResultByConfig builds for request 1000 from a plain
	 * sender activity, so the chooser gets the same extras as from the real caller, and runs it as
	 * ResultAtFinish.
	 */
	private RingtoneChooserActivity startChooser() {
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(RuntimeEnvironment.getApplication());
		BaseActivity.startForResultByConfig(sender, RingtoneChooserActivity.class, config, 1000);
		Intent intent = shadowOf(sender).getNextStartedActivityForResult().intent;
		RingtoneChooserActivity activity = Robolectric.buildActivity(ResultAtFinish.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Clicks the entry at index in the chooser dialog's android.R.id.list, passing the index as
	 * the item id.
	 */
	private static void choose(int index) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
	}

	@Test
	public void systemSound_returnedAsType1000WithUriAndName() {
		RingtoneChooserActivity activity = startChooser();
		choose(0);
		ShadowActivity.IntentForResult sub = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SystemSoundActivity.class.getName(), sub.intent.getComponent().getClassName());
		// A system sound is picked in SystemSoundActivity under request 1003; its result comes
		// back as type 1000, with the name taken from RingtoneName.
		assertEquals(1003, sub.requestCode);

		Uri uri = Uri.parse("content://media/internal/audio/media/7");
		Intent picked = new Intent().setData(uri).putExtra("RingtoneName", "Bell");
		// Delivering the sub-picker's result makes the chooser pass it on and finish.
		shadowOf(activity).receiveResult(sub.intent, Activity.RESULT_OK, picked);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, ResultAtFinish.handedOnCode);
		Intent result = ResultAtFinish.handedOn;
		assertEquals(uri, result.getData());
		assertEquals(1000, result.getIntExtra("RingtoneType", -1));
		assertEquals("Bell", result.getStringExtra("RingtoneName"));
	}

	@Test
	public void pickedSong_returnedAsType1001WithItsTitle() {
		RingtoneChooserActivity activity = startChooser();
		choose(1);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// A song is picked with ACTION_PICK on the companion player's song type under request
		// 1001, and its MediaStore title becomes RingtoneName.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("vnd.android.cursor.item/vnd.valreVel.song", pick.intent.getType());
		assertEquals(1001, pick.requestCode);

		Uri song = Uri.parse("content://com.valreVel.androidPlayer/songs/4");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(song).putExtra(MediaStore.EXTRA_MEDIA_TITLE, "Morning"));
		assertTrue(activity.isFinishing());
		Intent result = ResultAtFinish.handedOn;
		assertEquals(song, result.getData());
		assertEquals(1001, result.getIntExtra("RingtoneType", -1));
		assertEquals("Morning", result.getStringExtra("RingtoneName"));
	}

	@Test
	public void songWithoutPlayerApp_showsInstallDialog() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, starting an activity that nothing resolves throws. The song
		// pick therefore cannot start, and only the market intent below resolves.
		shadowOf(app).checkActivities(true);
		// a store is there, the companion player is not
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valreVel.androidPlayer"));
		// A ResolveInfo for the store makes the market details intent resolvable.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		RingtoneChooserActivity activity = startChooser();
		choose(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("InstallPlayerDialog")
				instanceof RingtoneChooserActivity.InstallPlayerDialog);
		Dialog install = ShadowDialog.getLatestDialog();
		assertTrue(install.isShowing());
		// The positive button opens the store page at the same URI and finishes the chooser.
		install.findViewById(R.id.positive_button).performClick();
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}
}
