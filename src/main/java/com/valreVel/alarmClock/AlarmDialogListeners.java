/*
 * Declares the callback interfaces through which fragments report user choices to their host
 * activity. The callers shown here check getActivity() instanceof the interface before calling, so
 * a host that does not implement one receives nothing. Most dialog-style interfaces pair a result
 * method with a cancel method. The activities shown turn these calls into activity results or
 * saved alarms.
 */
package com.valreVel.alarmClock;

import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;

public interface AlarmDialogListeners
{
	public interface OnAlarmConfigListener {
		public void onAlarmConfigSaved(AlarmConfig config);
	}

	public interface OnSettingsListener
	{
		void onDeleteAllConfirmed(Fragment fragment);
		void onBackClicked(Fragment fragment);
		void onMadeWithLoveClicked(Fragment fragment);
		void onFadeInChosen(Fragment fragment, int index);
		void onSettingClicked(Fragment fragment, String key);
		void onSnoozeChosen(Fragment fragment, int index);
	}

	public interface OnAlarmTypeListener
	{
		void onAlarmTypeSelected(Fragment fragment, long id, int type);
		void onAlarmTypeCancelled(Fragment fragment);
	}

	public interface OnAlarmListListener {
		void onAlarmToggled(Fragment fragment, long id);
		void onAlarmSelected(Fragment fragment, long id);
		void onAddAlarmClicked(Fragment fragment);
		void onSettingsClicked(Fragment fragment);
	}

	/**
	 * AlarmAddCycleFragment calls onCycleIndexChanged with 991 or 990 from its buttons, and
	 * onEditCancelled from its back button.
	 */
	public interface OnCycleListener {
		void onCycleIndexChanged(Fragment fragment, int cycleId);
		void onAlarmSaved(Fragment fragment);
		void onCycleItemSelected(Fragment fragment, int index);
		void onCycleItemValue(Fragment fragment, int index, Object value);
		void onEditCancelled(Fragment fragment);
		void onAlarmDeleted(Fragment fragment);
	}

	public interface OnClockTapListener {
		void onClockTapped(Fragment fragment);
	}

	public interface OnRingtoneTypeListener {
		void onRingtoneTypeSelected(Fragment fragment, int ringtoneType);
		void onRingtoneTypeCancelled(Fragment fragment);
	}

	/**
	 * SystemSoundFragment calls these, and SystemSoundActivity turns them into RESULT_OK with the
	 * URI and name, or into RESULT_CANCELED.
	 */
	public interface OnRingtoneListener {
		void onRingtoneSelected(Fragment fragment, Uri uri, String name);
		void onRingtoneCancelled(Fragment fragment);
	}

	public interface OnTimeSetListener {
		void onTimeSet(Fragment fragment, int hour, int minute);
		void onTimeCancelled(Fragment fragment);
	}

	/**
	 * WeekdaysActivity returns the array under the "WeekdaysEnabled" extra.
	 */
	public interface OnWeekdaysListener {
		void onWeekdaysSelected(Fragment fragment, boolean[] weekdaysEnabled);
		void onWeekdaysCancelled(Fragment fragment);
	}

	public interface OnBackListener {
		void onBack(Fragment fragment);
	}

	/**
	 * SuggestedWakeUpActivity saves one alarm for each Calendar in the list.
	 */
	public interface OnSuggestedTimesListener {
		void onSuggestedTimesPicked(Fragment fragment, ArrayList<Calendar> times);
		void onSuggestedTimesCancelled(Fragment fragment);
	}
}
