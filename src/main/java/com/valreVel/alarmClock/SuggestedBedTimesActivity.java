/*
 * Shows the suggested bed times list for the current alarm and decides where back navigation goes,
 * based on whether the starting intent marks the alarm as just created.
 */
package com.valreVel.alarmClock;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shows Suggested Bed Times fragment
 */
public class SuggestedBedTimesActivity extends BaseActivity
implements AlarmDialogListeners.OnBackListener {

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.base_activity);

		if (savedInstanceState == null) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction ft;

			// Built only on first creation; a restored activity keeps its existing fragment.
			android.support.v4.app.Fragment f = createFragment("SuggestedBedTimes", getAlarmId(), true);
			((BaseDTListFragment)f).setConfig(config);
			if (f != null) {
				boolean justCreated = isJustCreated();
				((BedTimesFragment)f).setJustCreated(justCreated);
				ft = fm.beginTransaction();
				ft.add(R.id.content_frag, f, "SuggestedBedTimes");
				ft.commit();
			}
		}
	}

	private boolean isJustCreated() {
		Intent intent = getIntent();
		// the flag is passed inside a nested bundle extra
		Bundle extras = intent.getBundleExtra("Bundle");
		if (extras != null) {
			// Only the presence of the key counts; its value is ignored.
			return extras.containsKey("JustCreated");
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBack(android.support.v4.app.Fragment frag) {
		// A just-created alarm goes on to the alarm list with its id; otherwise the activity
		// simply closes.
		if (isJustCreated()) {
			BaseActivity.startAlarmList(this, config.mId);
		} else {
			finish();
		}
	}
}
