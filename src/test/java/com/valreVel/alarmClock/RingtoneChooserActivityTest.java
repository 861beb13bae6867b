package com.valreVel.alarmClock;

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

	private RingtoneChooserActivity startChooser() {
		Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(RuntimeEnvironment.getApplication());
		BaseActivity.startForResultByConfig(sender, RingtoneChooserActivity.class, config, 1000);
		Intent intent = shadowOf(sender).getNextStartedActivityForResult().intent;
		RingtoneChooserActivity activity = Robolectric.buildActivity(RingtoneChooserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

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
		assertEquals(1003, sub.requestCode);

		Uri uri = Uri.parse("content://media/internal/audio/media/7");
		Intent picked = new Intent().setData(uri).putExtra("RingtoneName", "Bell");
		shadowOf(activity).receiveResult(sub.intent, Activity.RESULT_OK, picked);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(uri, result.getData());
		assertEquals(1000, result.getIntExtra("RingtoneType", -1));
		assertEquals("Bell", result.getStringExtra("RingtoneName"));
	}

	@Test
	public void songWithoutPlayerApp_showsInstallDialog() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).checkActivities(true);
		// a store is there, the companion player is not
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valreVel.androidPlayer"));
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
		install.findViewById(R.id.positive_button).performClick();
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}
}
