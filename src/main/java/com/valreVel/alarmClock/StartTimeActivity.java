/*
 * Hosts a time picker fragment in a dialog-style layout and returns the picked hour and minute to
 * the caller as the activity result, or RESULT_CANCELED if the picker is cancelled.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows a dialog for picking a start time and returns it as the activity result.
 */
public class StartTimeActivity extends BaseActivity implements AlarmDialogListeners.OnTimeSetListener {

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_activity);

        // Skipped on recreation, because the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            android.support.v4.app.FragmentTransaction ft;
            TimePickerFragment existing = (TimePickerFragment) fm.findFragmentByTag("StartTime");
            android.support.v4.app.Fragment f = existing;
            // An existing fragment is reused only when it belongs to the same alarm; otherwise a
            // new one is created and given this activity's config.
            if (f == null || existing.getArgumentId() != getAlarmId())	{

                f = createFragment("StartTime", getAlarmId(), true);
                ((BaseDTFragment) f).setConfig(config);
            }

            ft = fm.beginTransaction();
            ft.replace(R.id.dialog_frag, f, "StartTime");
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }

    @Override
    public void onStart() {
        // Only calls the base implementation.
        super.onStart();
    }

    @Override
    public void onTimeCancelled(android.support.v4.app.Fragment frag) {
        setResult(Activity.RESULT_CANCELED);

        finish();
    }

    @Override
    public void onTimeSet(android.support.v4.app.Fragment frag, int hour, int minutes) {
        Intent result = new Intent();
        // Callers read the result from the "HourOfDay" and "Minute" extras.
        result.putExtra("HourOfDay", hour);
        result.putExtra("Minute", minutes);
        setResult(Activity.RESULT_OK, result);

        finish();
    }
}
