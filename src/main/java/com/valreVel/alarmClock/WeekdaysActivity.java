/*
 * Dialog-style activity that shows the weekday picker and returns the choice as an activity
 * result. On first creation it reuses the fragment tagged "WeekDays" only when its argument id
 * matches this alarm's id. Otherwise it creates one carrying the shared config. A selection comes
 * back under the "WeekdaysEnabled" extra with RESULT_OK, a cancel gives RESULT_CANCELED, and both
 * finish the activity.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.valreVel.alarmClock.AlarmDialogListeners.OnWeekdaysListener;

public class WeekdaysActivity extends BaseActivity
	implements OnWeekdaysListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_activity);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			WeekdaysFragment existing = (WeekdaysFragment)fm.findFragmentByTag("WeekDays");
			Fragment f = existing;
			// A fragment left over for a different alarm is replaced rather than reused.
			if (f == null || existing.getArgumentId() != getAlarmId()) {
				f = createFragment("WeekDays", getAlarmId(), false);
				((BaseDTFragment)f).setConfig(config);
			}
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.dialog_frag, f, "WeekDays");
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
	public void onWeekdaysCancelled(Fragment fragment)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onWeekdaysSelected(Fragment fragment, boolean[] weekdays)
	{
		Intent intent = new Intent();
		intent.putExtra("WeekdaysEnabled", weekdays);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
