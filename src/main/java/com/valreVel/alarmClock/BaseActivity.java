/*
 * Base screen for the alarm app: on creation it picks the alarm config to work on, and on resume
 * it sends the user to the ringing screen while the ringtone service reports an alarm playing. The
 * config comes from saved state first, then an intent extra, then the store by alarm id, then a
 * fresh default, and it is written back to saved state so a recreated activity keeps unsaved
 * edits. Static helpers start other screens with the same "AlarmId" and "AlarmConfig" extras that
 * onCreate and getAlarmId read, and createFragment maps screen names to fragments.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends android.support.v4.app.FragmentActivity {

	/**
	 * Alarm being shown or edited; chosen in onCreate and kept across recreation through
	 * onSaveInstanceState.
	 */
	protected AlarmConfig config = null;
	/**
	 * Key for both the saved-state entry and the intent extra; it matches the literal
	 * "AlarmConfig" the start helpers below put into intents.
	 */
	private final String configKey = "AlarmConfig";

	/**
	 * Flips between resumes so the ringing screen is not relaunched straight away: after it is
	 * shown, the resume on coming back from it only clears the flag.
	 */
	boolean ringingLaunched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(AlarmUtils.isLandscape(getApplicationContext())) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// -1 when the intent has no "AlarmId" extra, which leads to the default config below.
		long id = getAlarmId();

		if(savedInstanceState != null) {
			config = (AlarmConfig)savedInstanceState.getSerializable(configKey);
		}
		else if(this.getIntent().hasExtra(configKey)){
			config = (AlarmConfig)this.getIntent().getSerializableExtra(configKey);
		}
		else if(id >= 0) {
			config = AlarmStore.getAlarmById(getApplicationContext(), id);
		}
		else {
			config = AlarmConfigUtils.createDefaultConfig(getApplicationContext());
		}
	}

	/**
	 * Hook for subclasses; returning false keeps onResume from redirecting to the ringing screen.
	 */
	protected boolean shouldShowRinging() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Example: alarm playing and flag false, so the ringing screen launches and the flag
		// becomes true; on return the flag is true, so the else branch resets it and this screen
		// stays until the next resume.
		if(!ringingLaunched && shouldShowRinging() && RingtonePlayerService.alarmPlaying == true) {
			// Start intent to go to ringingscreen
			launchRingingScreen();
			ringingLaunched = true;
		}
		else
			ringingLaunched = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BaseActivity", "++ON ACTIVITY RESULT++");
		super.onActivityResult(requestCode, resultCode, data);
		// 999 is the request code launchRingingScreen uses, so only results from the ringing
		// screen are handled here.
		if(requestCode == 999) {
			// Back from the ringing screen while the alarm still plays: close this screen and go home.
			if(RingtonePlayerService.alarmPlaying == true) {
				finish();

				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	}

	private void launchRingingScreen() {
		long id = RingtonePlayerService.currentAlarmId;
		Intent i = RingingScreenActivity.buildAlarmIntent(getApplicationContext(), id, false);
		// Started for a result so onActivityResult can close this screen if the alarm is still
		// playing on return.
		startActivityForResult(i, 999);
	}


	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putSerializable(configKey, config);
	}

	public long getAlarmId() {
		Intent i = getIntent();
		return i.getLongExtra("AlarmId", -1);
	}

	/**
	 * Same as the three-argument form with retain-instance off.
	 */
	public static android.support.v4.app.Fragment createFragment(String name, long id) {
		return createFragment(name, id, false);
	}

	// Builds the fragment whose name starts with one of the known prefixes.
	public static android.support.v4.app.Fragment createFragment(String name, long id, boolean isForCreation) {
		// Prefixes are tested in order and the first match wins, so "AlarmConfigTimeX" maps to the
		// time fragment.
		android.support.v4.app.Fragment fragment = null;

		if (name.startsWith("AlarmConfigTime")) {
			fragment = AlarmTimeFragment.newInstance(id);
		} else if (name.startsWith("AlarmConfigSleepCycle")) {
			fragment = AlarmAddCycleFragment.newInstance(id);
		} else if (name.startsWith("AlarmConfigNap")) {
			fragment = AlarmAddEditNapFragment.newInstance(id);
		} else if (name.startsWith("AlarmList")) {
			fragment = AlarmListFragment.newInstance(id);
		} else if (name.startsWith("AlarmType")) {
			fragment = AddAlarmFragment.newInstance(id);
		} else if (name.startsWith("GeneralSettings")) {
			fragment = GeneralSettingsFragment.newInstance(id);
		} else if (name.startsWith("ClockView")) {
			fragment = ClockViewFragment.newInstance(id);
		} else if (name.startsWith("RingtoneChooser")) {
			fragment = RingtoneChooserFragment.newInstance(id);
		} else if (name.startsWith("SystemSoundListing")) {
			fragment = SystemSoundFragment.newInstance(id);
		}
		else if(name.startsWith("StartTime")) {
			fragment = TimePickerFragment.newInstance(id);
		}
		else if(name.startsWith("WeekDays")) {
			fragment = WeekdaysFragment.newInstance(id);
		}
		else if(name.startsWith("SuggestedBedTimes")) {
			fragment = BedTimesFragment.newInstance(id);
		}
		else if(name.startsWith("SuggestedWakeUpTimes")) {
			fragment = WakeUpTimesFragment.newInstance(id);
		}

		// Fragments built for creation are retained, so they keep their state while the activity
		// is recreated.
		fragment.setRetainInstance(isForCreation);
		Log.d("BaseActivity", "Instantiating Fragment" + name + " // " + isForCreation );

		return fragment;
	}

	public static void startWithFlagsById(Context context, Class cls, long id, int flags) {
		startWithBundle(context, cls, id, flags, null);
	}

	public static void startWithFlagsByConfig(Context context, Class cls, AlarmConfig config, int flags) {
		startWithConfigBundle(context, cls, config, flags, null);
	}

	/**
	 * context is cast to Activity, so callers must pass an activity, not an application context.
	 */
	public static void startForResultWithFlags(Context context, Class cls, long id, int requestCode, int flags) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("AlarmId", id);
		intent.setFlags(flags);

		((Activity)context).startActivityForResult(intent, requestCode);
	}

	/**
	 * Sends config.mId as "AlarmId" beside the serialized config; a started BaseActivity prefers
	 * the config extra over the id.
	 */
	public static void startForResultWithConfigFlags(Context context, Class cls, AlarmConfig config, int requestCode, int flags) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("AlarmId", config.mId);
		intent.putExtra("AlarmConfig", config);
		intent.setFlags(flags);

		((Activity)context).startActivityForResult(intent, requestCode);
	}

	/**
	 * The short forms only fill in defaults: flags 0 and no extra bundle.
	 */
	public static void startById(Context context, Class cls, long id) {
		startWithFlagsById(context, cls, id, 0);
	}

	public static void startByConfig(Context context, Class cls, AlarmConfig config) {
		startWithFlagsByConfig(context, cls, config, 0);
	}

	public static void startForResultById(Context context, Class cls, long id, int requestCode) {
		startForResultWithFlags(context, cls, id, requestCode, 0);
	}

	public static void startForResultByConfig(Context context, Class cls, AlarmConfig config, int requestCode) {
		startForResultWithConfigFlags(context, cls, config, requestCode, 0);
	}

	/**
	 * The optional bundle travels under "Bundle" and is left out when null.
	 */
	public static void startWithBundle(Context context, Class cls, long id, int flags, Bundle b) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("AlarmId", id);
		if(b != null) {
			intent.putExtra("Bundle", b);
		}
		intent.setFlags(flags);

		context.startActivity(intent);
	}

	public static void startWithConfigBundle(Context context, Class cls, AlarmConfig config, int flags, Bundle b) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("AlarmId", config.mId);
		intent.putExtra("AlarmConfig", config);
		if(b != null) {
			intent.putExtra("Bundle", b);
		}
		intent.setFlags(flags);

		context.startActivity(intent);
	}

	/**
	 * Sets no flags; the type travels as an int under "AlarmType".
	 */
	public static void startWithAlarmType(Context context, Class cls, long id, int alarmType) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("AlarmId", id);
		intent.putExtra("AlarmType", alarmType);

		context.startActivity(intent);
	}

	public static void startAlarmList(Context context, long id) {
		Intent intent = new Intent(context, AlarmListActivity.class);
		intent.putExtra("AlarmId", id);
		// If the list is already in the task, the screens above it are closed rather than a second
		// list being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

}
