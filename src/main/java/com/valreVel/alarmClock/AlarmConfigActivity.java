/*
 * Shows and edits one alarm, held in the config object declared outside this class. onCreate takes
 * the alarm type from the intent, builds or reuses a nap, sleep-cycle or time fragment, and
 * applies any standard alarm-clock extras. Picker activities started from the fragment's item
 * callbacks report back through onActivityResult. Its setters change config, re-enable the alarm
 * when a value really changed, and push config back to the fragment. Saving writes through
 * AlarmStore and reschedules, and then the activity finishes.
 */
package com.valreVel.alarmClock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

/**
 * Activity that handles the display of the current alarm configuration
 * 
 * Starting this activity can happen with or without config
 * 
 */
public class AlarmConfigActivity extends BaseActivity implements AlarmDialogListeners.OnCycleListener {

	android.support.v4.app.Fragment currentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);

		try {
			setupIntent();
			String tag = setupFragments();

			// Extras named as in the platform AlarmClock intents force a plain time alarm, with
			// hour 8 and minute 0 as defaults and the message as the name. They are applied after
			// setupFragments, so the fragment was chosen from the earlier type.
			if (getIntent().hasExtra("android.intent.extra.alarm.HOUR")) {
				config.mType = AlarmConfig.TYPE_TIME;
				setTime(getIntent().getIntExtra("android.intent.extra.alarm.HOUR", 8),
						getIntent().getIntExtra("android.intent.extra.alarm.MINUTES", 0));
				if (getIntent().hasExtra("android.intent.extra.alarm.MESSAGE")) {
					config.mName = getIntent().getStringExtra("android.intent.extra.alarm.MESSAGE");
				}
			}

			// After recreation the fragment manager restores the fragment itself, so adding it
			// again would put a second copy in content_frag.
			if (savedInstanceState == null) {
				// Create the fragment and add it to the activity
				// using a fragment transaction.
				android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
				android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.content_frag, currentFragment, tag);
				ft.commit();
			}
		} catch (NullPointerException exc) {
			// Something went wrong here, get out of dodge before crashing the app :-|
			exc.printStackTrace();
			Log.e("AlarmConfigActivity", "Tried to edit a specific alarm that does not exist anymore");
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets up the activity according to the passed in intent
	 */
	private void setupIntent() {
		if (getIntent().hasExtra("AlarmType")) {
			config.mType = getIntent().getIntExtra("AlarmType", AlarmConfig.TYPE_TIME);
		}
	}

	/**
	 * Instantiates fragments for the activity according to the current alarm
	 * and returns the tag of the chosen fragment
	 */
	private String setupFragments() {
		android.support.v4.app.FragmentManager mgr = getSupportFragmentManager();
		String tag = null;
		// Nap alarms always get the nap fragment, and new sleep-cycle alarms get the sleep-cycle
		// fragment. Existing non-nap alarms and new time alarms get the time fragment.
		if (config.mType == AlarmConfig.TYPE_NAP) {
			tag = "AlarmConfigNap";
			AlarmAddEditNapFragment f = (AlarmAddEditNapFragment) mgr.findFragmentByTag(tag);
			// A fragment found by tag is reused only when it was built for the current alarm id.
			if ((f == null) || (f.getArgumentId() != getAlarmId())) {
				Log.d("AlarmConfigActivity", "INSTANTIATED NEW FRAGMENT");
				currentFragment = createFragment(tag, getAlarmId(), true);
				// Only a new nap, whose id is negative, goes through AlarmTimeUtils.snooze with
				// the fixed factor before the fragment first receives config.
				if (config.mId < 0) {
					AlarmTimeUtils.snooze(config, 0.50025F);
				}
				((AlarmDialogListeners.OnAlarmConfigListener) currentFragment).onAlarmConfigSaved(config);
			} else {
				currentFragment = f;
			}
		} else if ((config.mId < 0) && (config.mType != AlarmConfig.TYPE_TIME)) {
			if (config.mType == AlarmConfig.TYPE_SLEEP_CYCLE) {
				tag = "AlarmConfigSleepCycle";
				AlarmAddCycleFragment f = (AlarmAddCycleFragment) mgr.findFragmentByTag(tag);
				if ((f == null) || (f.getArgumentId() != getAlarmId())) {
					Log.d("AlarmConfigActivity", "INSTANTIATED NEW FRAGMENT");
					currentFragment = createFragment(tag, getAlarmId(), true);
				} else {
					currentFragment = f;
				}
			}
		} else {
			tag = "AlarmConfigTime";
			AlarmTimeFragment f = (AlarmTimeFragment) mgr.findFragmentByTag(tag);
			if ((f == null) || (f.getArgumentId() != getAlarmId())) {
				Log.d("AlarmConfigActivity", "INSTANTIATED NEW FRAGMENT");
				currentFragment = createFragment(tag, getAlarmId(), true);
			} else {
				currentFragment = f;
			}
		}
		return tag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are 1000 for the ringtone chooser, 1004 for the start time, 1005 for
		// weekdays and 1007 for the bed-time start time. Any other code, or a result other than
		// RESULT_OK, leaves config unchanged.
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				int ringtoneType = data.getIntExtra("RingtoneType", AlarmConfig.RINGTONE_SYSTEM_SOUNDS);
				String ringtoneName = data.getStringExtra("RingtoneName");
				Uri uri = data.getData();
				setRingtone(ringtoneType, uri, ringtoneName);
			}
		} else if (requestCode == 1004) {
			if (resultCode == RESULT_OK) {
				int hourOfDay = data.getIntExtra("HourOfDay", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				int minute = data.getIntExtra("Minute", Calendar.getInstance().get(Calendar.MINUTE));
				// A sunrise or sleep-cycle alarm becomes a plain time alarm once a different time
				// is picked. A sunrise alarm at 6:30 changed to 7:00 turns into TYPE_TIME, while
				// picking 6:30 again keeps its type. This check must come before setTime, which
				// overwrites mHour and mMin.
				if (((config.mType == AlarmConfig.TYPE_SUNRISE) || (config.mType == AlarmConfig.TYPE_SLEEP_CYCLE)) && ((hourOfDay != config.mHour) || (minute != config.mMin))) {
					config.mType = AlarmConfig.TYPE_TIME;
				}
				setTime(hourOfDay, minute);
			}
		} else if (requestCode == 1005) {
			if (resultCode == RESULT_OK) {
				boolean[] weekdaysEnabled = data.getBooleanArrayExtra("WeekdaysEnabled");
				setWeekdays(weekdaysEnabled);
			}
		} else if (requestCode == 1007) {
			if (resultCode == RESULT_OK) {
				int hourOfDay = data.getIntExtra("HourOfDay", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				int minute = data.getIntExtra("Minute", Calendar.getInstance().get(Calendar.MINUTE));
				setTime(hourOfDay, minute);
				// The bed-time flow clears the weekdays and saves even a new alarm, with a
				// notification. It then opens SuggestedBedTimesActivity for config.mId with
				// JustCreated set.
				AlarmConfigUtils.clearWeekdays(config);
				saveAlarm(true, true);
				Bundle extras = new Bundle();
				extras.putBoolean("JustCreated", true);
				BaseActivity.startWithBundle(this, SuggestedBedTimesActivity.class, config.mId, 0, extras);
			}
		}
	}

	private void setRingtone(int ringtoneType, Uri uri, String ringtoneName) {
		// Any change of ringtone type re-enables the alarm. A URI change within the same type
		// counts only when the new URI is not null.
		String ringtoneUri = (uri != null) ? uri.toString() : null;
		if ((ringtoneType != config.mRingtoneType) || ((ringtoneUri != null) && !ringtoneUri.equals(config.mRingtoneUri))) {
			config.mEnabled = true;
		}
		config.mRingtoneType = ringtoneType;
		config.mRingtoneUri = ringtoneUri;
		config.mRingtoneName = ringtoneName;
		refreshFragment();
	}

	private void setTime(int hourOfDay, int minute) {
		// Re-enables only on a real change, so confirming the current time keeps a disabled alarm
		// disabled.
		if ((hourOfDay != config.mHour) || (minute != config.mMin)) {
			config.mEnabled = true;
		}
		config.mHour = hourOfDay;
		config.mMin = minute;
		refreshFragment();
	}

	private void setWeekdays(boolean[] weekdaysEnabled) {
		// The old string is kept because AlarmConfigUtils.setWeekdays rewrites mWeekdays. A first
		// assignment from null never re-enables the alarm; only a change from an earlier value
		// does.
		String weekdays = config.mWeekdays;
		AlarmConfigUtils.setWeekdays(config, weekdaysEnabled);
		if ((weekdays != null) && !weekdays.equals(config.mWeekdays)) {
			config.mEnabled = true;
		}
		refreshFragment();
	}

	private void refreshFragment() {
		if (currentFragment instanceof AlarmDialogListeners.OnAlarmConfigListener) {
			((AlarmDialogListeners.OnAlarmConfigListener) currentFragment).onAlarmConfigSaved(config);
		}
	}

	private boolean saveAlarm(boolean alwaysSave, boolean showNotification) {
		boolean success = false;
		// New alarms, whose id is negative, are written only when alwaysSave is set. The result is
		// true exactly when AlarmStore.saveAlarm and the rescheduling were called.
		if (alwaysSave || (config.mId >= 0)) {
			Log.d(null, "****************");
			Log.d(null, "*\tALARM SAVED: " + config.mId);
			Log.d(null, "*\tType: " + config.mType);
			Log.d(null, "*\tHour: " + config.mHour);
			Log.d(null, "*\tMin: " + config.mMin);
			Log.d(null, "*\tWeekdays: " + config.mWeekdays);
			Log.d(null, "*\tRingtoneUri: " + config.mRingtoneUri);
			Log.d(null, "*\tRingtoneType: " + config.mRingtoneType);
			Log.d(null, "*\tRingtoneName: " + config.mRingtoneName);
			Log.d(null, "****************");
			AlarmStore.saveAlarm(getApplicationContext(), config);
			scheduleNextAlarm(showNotification);
			success = true;
		} else {
			Log.d(null, "****************");
			Log.d(null, "*\tALARM NOT SAVED");
			Log.d(null, "****************");
		}
		return success;
	}

	/**
	 * Reschedules the next alarm, passing showNotification through.
	 */
	private void scheduleNextAlarm(boolean showNotification) {
		AlarmStore.scheduleNextAlarm(getApplicationContext(), showNotification);
	}

	@Override
	public void onCycleItemSelected(android.support.v4.app.Fragment fragment, int which) {
		// Items 4, 9, 7 and 8 open pickers whose results come back under codes 1005, 1004 and
		// 1000. Item 10 opens the suggested bed times without waiting for a result, and other
		// indices do nothing.
		if ((which == 4)) {
			startForResultWithConfigFlags(this, WeekdaysActivity.class, config, 1005, 0);
		} else if (which == 9) {
			startForResultWithConfigFlags(this, StartTimeActivity.class, config, 1004, 0);
		} else if (which == 10) {
			BaseActivity.startByConfig(this, SuggestedBedTimesActivity.class, config);
		} else if (which == 7 || which == 8) {
			startForResultWithConfigFlags(this, RingtoneChooserActivity.class, config, 1000, 0);
		}
	}

	@Override
	public void onCycleItemValue(android.support.v4.app.Fragment fragment, int field, Object value) {
		// Field 2 is the name, 11 quiet mode, 5 the hour and 6 the minute. Fields 5, 6 and 11
		// expect a non-null Integer or Boolean, which is unboxed into config.
		if (field == 2) {
			if ((value != null) && !((String) value).equals(config.mName)) {
				config.mEnabled = true;
			}
			config.mName = (String) value;
			refreshFragment();
		} else if (field == 11) {
			// Quiet mode neither re-enables the alarm nor calls refreshFragment; config is
			// assigned straight to the fragment, which must be a BaseDTListFragment.
			config.mQuiet = (Boolean) value;
			((BaseDTListFragment) currentFragment).config = config;
		} else if (field == 5) {
			if ((value != null) && ((Integer) value != config.mHour)) {
				config.mEnabled = true;
			}
			config.mHour = (Integer) value;
			refreshFragment();
		} else if (field == 6) {
			if ((value != null) && ((Integer) value != config.mMin)) {
				config.mEnabled = true;
			}
			config.mMin = (Integer) value;
			refreshFragment();
		}
	}

	@Override
	public void onAlarmSaved(android.support.v4.app.Fragment fragment) {
		// Saving also reschedules. An existing nap must fall due between 2666 ms
		// and 3600000 ms (one hour) from now; outside that window the activity closes without
		// saving.
		boolean isNew = config.mId < 0;
		if (!isNew && (config.mType == AlarmConfig.TYPE_NAP)) {
			// dt is the time in milliseconds until the next trigger. A nap due in 30 minutes gives
			// 1800000, inside the window, so it is re-enabled, its snooze is dismissed and it is
			// saved. A nap due in 2 seconds gives about 2000 and is dropped.
			long dt = (AlarmConfigUtils.getNextTriggerMillis(config) - System.currentTimeMillis());
			if ((dt < 2666L) || (dt > 3600000L)) {
				Log.i("AlarmConfigActivity", "User tried to save the alarm too close to the trigger time");
				finish();
				return;
			}
			config.mEnabled = true;
			AlarmStore.dismissSnooze(getApplicationContext(), config.mId);
		}
		AlarmStore.saveAlarm(getApplicationContext(), config);
		AlarmStore.scheduleNextAlarm(getApplicationContext(), true);
		// A new alarm returns to AlarmListActivity with NEW_TASK and CLEAR_TOP, which removes
		// activities above an existing list instance.
		if (isNew) {
			BaseActivity.startWithFlagsById(this, AlarmListActivity.class, -1, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		} else {
			finish();
		}
	}

	@Override
	public void onEditCancelled(android.support.v4.app.Fragment fragment) {
		finish();
	}

	@Override
	public void onAlarmDeleted(android.support.v4.app.Fragment fragment) {
		deleteAndFinish();
	}

	private void deleteAndFinish() {
		// An alarm that was never saved has a negative id, so nothing is deleted and the activity
		// only closes.
		if (config.mId >= 0) {
			AlarmStore.deleteAlarmById(this, config.mId);
		}
		finish();
	}

	@Override
	public void onCycleIndexChanged(android.support.v4.app.Fragment fragment, int index) {
		// Index 991 starts the bed-time flow handled under request 1007; index 990 opens
		// SuggestedWakeUpActivity with request 1006.
		if (index == 991) {
			BaseActivity.startForResultById(this, StartTimeActivity.class, -1, 1007);
		} else if (index == 990) {
			BaseActivity.startForResultById(this, SuggestedWakeUpActivity.class, -1, 1006);
		}
	}

}
