/*
 * Hosts the suggested wake-up times list and turns each picked time into a saved sleep-cycle
 * alarm. The list fragment is added only on first creation; after re-creation the fragment manager
 * restores it. Once all picks are saved, the next alarm is scheduled and the alarm list is opened.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valreVel.alarmClock.AlarmDialogListeners.OnSuggestedTimesListener;

import java.util.ArrayList;
import java.util.Calendar;

public class SuggestedWakeUpActivity extends BaseActivity
	implements OnSuggestedTimesListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			// createFragment comes from BaseActivity, and the fragment gets the shared config
			// before it is added.
			Fragment f = createFragment("SuggestedWakeUpTimes", getAlarmId(), true);
			((BaseDTListFragment)f).setConfig(config);
			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.content_frag, f, "SuggestedWakeUpTimes");
				ft.commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSuggestedTimesPicked(Fragment dialog, ArrayList<Calendar> times)
	{
		final Context ctx = getApplicationContext();
		AlarmConfig config;
		for (Calendar cal : times) {
			// Each time gets a fresh default config. Only the hour and minute of the Calendar are
			// kept, and the weekdays are cleared.
			config = AlarmConfigUtils.createDefaultConfig(ctx);
			config.mType = AlarmConfig.TYPE_SLEEP_CYCLE;
			config.mHour = cal.get(Calendar.HOUR_OF_DAY);
			config.mMin = cal.get(Calendar.MINUTE);
			AlarmConfigUtils.clearWeekdays(config);
			AlarmStore.saveAlarm(ctx, config);
			try {
				// Keeps consecutive saves at least 5 ms apart.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Scheduling runs once after all the saves, and it also runs when the list is empty.
		AlarmStore.scheduleNextAlarm(ctx, true);
        startAlarmList(this, -1L);
	}

	@Override
	public void onSuggestedTimesCancelled(Fragment dialog)
	{
		finish();
	}
}
