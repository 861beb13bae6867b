/*
 * A fragment with a placeholder layout that, once its view exists, opens a multi-choice dialog of
 * weekday names checked from the config's weekday flags. Each toggle writes the flag array back
 * into config through AlarmConfigUtils.setWeekdays. OK reports flags rebuilt from config to the
 * host activity, while the negative button or a dismissal reports a cancel; either report is made
 * only if the activity implements OnWeekdaysListener. The dialog is built only when there is no
 * saved state, so the dialog restored by the fragment manager is not shown twice.
 */
package com.valreVel.alarmClock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valreVel.dialog.AlertDialogFragment;

public class WeekdaysFragment extends BaseDTFragment
		implements 
		AlertDialogFragment.ClickListener,
		AlertDialogFragment.DismissListener,
		AlertDialogFragment.MultiChoiceListener{

	public static WeekdaysFragment newInstance(long id) {
		WeekdaysFragment f = new WeekdaysFragment();
		Bundle args = new Bundle();
		args.putLong("id", id);
		f.setArguments(args);
		
		return f;
	}

	
	/**
	 * One flag per weekday name, indexed by the dialog's item position. It is loaded from config
	 * on the first showWeekdaysDialog and kept in the instance after that.
	 */
	boolean[] weekdays;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("WeekdaysFragment", "=======WEEKDAYS=============");
		Log.d("WeekdaysFragment", "id: "+config.mId);
		Log.d("WeekdaysFragment", "weekdays: "+config.mWeekdays);
		Log.d("WeekdaysFragment", "============================");
		
		
        // Inflated with a null parent, so the view is not attached here and the root's layout
        // params are not resolved against a container.
        View v = inflater.inflate(R.layout.dialog_frag, null);
      
        return v;
	}
	
	private void showWeekdaysDialog(Bundle savedInstanceState) {
		String[] names = AlarmUtils.getWeekdayNames();
		
		Log.d("WeekdaysFragment", "*********************");
		if (config.mWeekdays != null)
			Log.d("WeekdaysFragment", config.mWeekdays);
		else
			Log.d("WeekdaysFragment", " NO RECURRENCY HAS BEEN SET FOR THIS ALARM");
		
		// Loaded only when null, so flags already toggled in this instance are kept if the dialog
		// setup runs again.
		if (weekdays == null) {
			weekdays = AlarmConfigUtils.getWeekdayFlags(config);
		}
        if (savedInstanceState == null) {
	        AlertDialogFragment aDialog = AlertDialogFragment.newInstance(this);
	        aDialog.setType(0);
	        aDialog.setTitle(getString(R.string.weekdays_dialog_title))
	              .setPositiveButton(getString(R.string.multichoice_dialog_ok))
	              .setTargetFragment(this, 0);	
	        // The dialog gets this same array, whose entries the item onClick overwrites by
	        // index.
	        aDialog.setMultiChoiceItems(names, weekdays);
	        aDialog.show(getActivity().getSupportFragmentManager(), "WeekDaysDialog");
        }
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showWeekdaysDialog(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(AlertDialogFragment dialog, int button) {
		// The flags are rebuilt from config, which the item onClick updates on every toggle.
		if (button == DialogInterface.BUTTON_POSITIVE){
			if (getActivity() instanceof AlarmDialogListeners.OnWeekdaysListener) {
	            ((AlarmDialogListeners.OnWeekdaysListener) getActivity()).
	                onWeekdaysSelected(WeekdaysFragment.this, AlarmConfigUtils.getWeekdayFlags(config));
	        }
		} else if (button == DialogInterface.BUTTON_NEGATIVE) {
			if (getActivity() instanceof AlarmDialogListeners.OnWeekdaysListener) {
				((AlarmDialogListeners.OnWeekdaysListener) getActivity()).
	                    onWeekdaysCancelled(WeekdaysFragment.this);
			}
		}
	}

	@Override
	public void onClick(AlertDialogFragment dialog, int which,
			boolean checked) {
		// which indexes both the names and this array, so the two must have the same length. The
		// whole array is then copied into config on every toggle.
		weekdays[which] = checked;
		AlarmConfigUtils.setWeekdays(config, weekdays);
		Log.i(null, config.mWeekdays);
	}

	@Override
	public void onDismissed(AlertDialogFragment dialog) {
		if (getActivity() instanceof AlarmDialogListeners.OnWeekdaysListener) {
			((AlarmDialogListeners.OnWeekdaysListener) getActivity()).
                    onWeekdaysCancelled(WeekdaysFragment.this);
		}
	}

}
