/*
 * Dialog-style activity that shows the system sound picker and returns the choice as an activity
 * result. On first creation it reuses a fragment already tagged "SystemSoundListing" when that
 * fragment's argument id matches this activity's alarm id. Otherwise it builds a new one with the
 * shared config. The fragment calls back through OnRingtoneListener, and each callback finishes
 * the activity.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.valreVel.alarmClock.AlarmDialogListeners.OnRingtoneListener;

public class SystemSoundActivity extends BaseActivity
	implements OnRingtoneListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_activity);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			SystemSoundFragment existing = (SystemSoundFragment)fm.findFragmentByTag("SystemSoundListing");
			Fragment f = existing;
			// A fragment left over for a different alarm is replaced rather than reused.
			if (f == null || existing.getArgumentId() != getAlarmId()) {
				f = createFragment("SystemSoundListing", getAlarmId(), false);
				((BaseDTFragment)f).setConfig(config);
			}
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.dialog_frag, f, "SystemSoundListing");
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.commit();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onRingtoneSelected(Fragment fragment, Uri uri, String name)
	{
		Intent intent = new Intent();
		// Callers read the URI from the intent data and the title from the "RingtoneName" extra.
		intent.setData(uri);
		intent.putExtra("RingtoneName", name);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRingtoneCancelled(Fragment fragment)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
