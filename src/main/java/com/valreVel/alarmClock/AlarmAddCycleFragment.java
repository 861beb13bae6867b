/*
 * Shows the cycle-alarm screen: a title bar that reads add or edit depending on the shared
 * config's id, then three fixed list header rows with wake-up and sleep-now buttons. Setup runs
 * from onViewCreated, after the base class has built the view, because the title bar and list are
 * looked up through getView() and getListView(). Button taps go through onClick to the host
 * activity. The host must implement OnCycleListener to hear them; otherwise taps are dropped.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnCycleListener;
import com.valreVel.widget.DTTextView;

public class AlarmAddCycleFragment extends BaseDTListFragment
	implements View.OnClickListener
{
	Drawable titleDrawable = null;

	/**
	 * The header layout is set in the constructor so the base class has it before it inflates the
	 * view.
	 */
	public AlarmAddCycleFragment() {
		setHeaderLayout(R.layout.title_bar);
	}

	/**
	 * Stores the alarm id under "id" in the arguments, so it is still there when the fragment is
	 * re-created.
	 */
	public static AlarmAddCycleFragment newInstance(long id) {
		final AlarmAddCycleFragment f = new AlarmAddCycleFragment();
		final Bundle args = new Bundle();
		args.putLong("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		Log.d("AlarmAddCycleFragment", " * onViewCreated");

		// super runs first so the list and title bar exist before setupViews looks them up.
		super.onViewCreated(v, savedInstanceState);
		setupViews();
	}

	private void setupViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		setupViews(inflater);
	}

	private void setupViews(LayoutInflater inflater)
	{
		setupTitleBar(inflater);
		setupListHeaders(inflater);
	}

	private void setupTitleBar(LayoutInflater inflater)
	{
		View v = getView();

		ImageView backView = (ImageView)v.findViewById(R.id.back_button);
		ImageView iconView = (ImageView)v.findViewById(R.id.title_icon);
		DTTextView titleView = (DTTextView)v.findViewById(R.id.title);

		final String str;
		// A negative config.mId means a new alarm is being added; zero or more means an
		// existing one is being edited.
		if (config.mId < 0) {
			str = getString(R.string.add_alarm) + " - " + getString(R.string.cycle);
			iconView.setImageResource(R.drawable.ic_titlebar_addalarm);
		} else {
			str = getString(R.string.edit_alarm);
			iconView.setImageResource(R.drawable.ic_bell);
		}
		titleView.setText(str);
		backView.setOnClickListener(this);
	}

	private void setupListHeaders(LayoutInflater inflater)
	{
		Activity act = getActivity();
		final Context ctx = act.getApplicationContext();

		final ListView lv = getListView();
		// On older Android, ListView refuses addHeaderView once a plain adapter is set. So the
		// adapter is cleared before the headers are added and set again afterwards.
		lv.setAdapter(null);
		// Rows are added only while the list carries at most one header, so a second pass over the
		// same list does not stack duplicates.
		if (lv.getHeaderViewsCount() <= 1) {
			// header ("pick an option")
			View v = inflater.inflate(R.layout.alarm_see_suggested_times_item, null);
			TextView textView = (TextView)v.findViewById(R.id.label);
			textView.setText(R.string.pick_an_option);
			// Passing false makes the row unselectable, so taps register only through the buttons'
			// own listeners.
			lv.addHeaderView(v, null, false);

			// wake up or sleep now buttons
			v = inflater.inflate(R.layout.wake_up_or_sleep_item, null);
			View wakeUpButton = v.findViewById(R.id.wake_up_btn);
			View sleepButton = v.findViewById(R.id.want_sleep_btn);
			ImageView iconView = (ImageView)v.findViewById(R.id.wake_up_icon);
			ImageView sleepIconView = (ImageView)v.findViewById(R.id.want_sleep_icon);
			TextView timeView = (TextView)v.findViewById(R.id.time);

			wakeUpButton.setOnClickListener(this);
			sleepButton.setOnClickListener(this);
			iconView.setImageResource(R.drawable.ic_cycle_wakeup);
			sleepIconView.setImageResource(R.drawable.ic_cycle_sleepnow);
			// The label shows the default alarm time built by AlarmConfigUtils, formatted for
			// display.
			timeView.setText(AlarmConfigUtils.formatTime(ctx, AlarmConfigUtils.createDefaultCalendar(getActivity().getApplicationContext()), true));
			lv.addHeaderView(v, null, false);
			
			// footer info
			v = inflater.inflate(R.layout.footer_info, null);
			textView = (TextView)v.findViewById(R.id.label);
			textView.setText(R.string.wake_up_or_sleep_info);
			lv.addHeaderView(v, null, false);
		}
		setListAdapter(null);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void notifyCycleChosen(int sleepCycle)
	{
		final Activity act = getActivity();
		// Without an OnCycleListener host the chosen value is silently dropped.
		if (act instanceof OnCycleListener) {
			((OnCycleListener)act).onCycleIndexChanged(this, sleepCycle);
		}
	}

	private void notifyBackPressed()
	{
		final Activity act = getActivity();
		if (act instanceof OnCycleListener) {
			((OnCycleListener)act).onEditCancelled(this);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Wake-up sends 991 and sleep-now sends 990. Back cancels the edit and closes
		// the screen.
		switch (v.getId())
		{
		case R.id.back_button:
			notifyBackPressed();
			break;
		case R.id.wake_up_btn:
			notifyCycleChosen(991);
			break;
		case R.id.want_sleep_btn:
			notifyCycleChosen(990);
			break;
		}
	}
}
