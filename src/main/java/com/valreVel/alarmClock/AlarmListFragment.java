/*
 * Lists the stored alarms in a ListView under a header and forwards row, header and toggle clicks
 * to the hosting activity. loadAlarms replaces the shared alarms list, which the inner adapter,
 * the tick handler, toggleAlarm and onItemClick all index by position. onViewCreated loads alarms
 * before building the adapter, and each onResume reloads them and invalidates the adapter so rows
 * rebind. While the fragment is resumed and at least one nap alarm exists, a self-reposting
 * Handler rewrites the countdown text of the visible nap rows. onPause stops that loop.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnAlarmListListener;
import com.valreVel.widget.DTTextView;
import com.valreVel.widget.DTToggleButton;
import com.valreVel.widget.GradientPresets;
import com.valreVel.widget.ViewLayerUtils;

import java.util.ArrayList;

/**
 * Shows the alarm list below a header. Selections and header actions go to the activity only when
 * it implements OnAlarmListListener.
 */
public class AlarmListFragment extends BaseDTListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Replaced as a whole by loadAlarms, never edited in place except for the mEnabled flip in
	 * toggleAlarm; its order defines adapter positions.
	 */
	ArrayList<AlarmConfig> alarms;
	Drawable background = null;
	/**
	 * Set by loadAlarms to true when at least one loaded alarm has mType TYPE_NAP; onResume reads
	 * it to decide whether to start the tick loop.
	 */
	private boolean hasNapAlarm;
	
	public AlarmListFragment() {
		// Set in the constructor so the header layout is already chosen before any view is
		// created.
		setHeaderLayout(R.layout.alarm_list_header);
	}
	
	/**
	 * The id goes into the arguments Bundle under "id", which getArgumentId reads back, and
	 * arguments are kept when the fragment is recreated.
	 */
	public static AlarmListFragment newInstance(long id) {
		AlarmListFragment frag = new AlarmListFragment();
		
	    Bundle args = new Bundle();
	    args.putLong("id", id);
	    frag.setArguments(args);
	    
	    return frag;
	}

	@Override
	public long getArgumentId() {
		// A fragment made with the bare constructor has no arguments, so getArguments() returns
		// null here; create it through newInstance.
		return getArguments().getLong("id");
	}
	
	@Override
	protected android.graphics.drawable.Drawable createBackgroundDrawable() {
		return super.createBackgroundDrawable();
	}
	
	// OnCreateView inflates the view we see
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		
		return ret;
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Alarms must be loaded first so the adapter built in initViews counts a real list, and
        // getView() is already non-null at this point for bindClickListeners.
        loadAlarms();
        initViews(LayoutInflater.from(getActivity()));
    }

	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up alarms changed while the fragment was hidden, and
		// refreshes hasNapAlarm before the check below.
		loadAlarms();
		if (hasNapAlarm())
			startTicking();
		
		if ( getView() != null && getListView() != null ) {
			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			// Invalidating makes the ListView rebind every row from the newly loaded list.
			if ( adapter != null )
				adapter.notifyDataSetInvalidated();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Removing every pending message ends the self-reposting tick loop; onResume starts it
		// again only if a nap alarm exists.
		stopTicking();
	}
	
	private boolean hasNapAlarm() {
		return hasNapAlarm;
	}
	
	public void refresh() {
		loadAlarms();
	}
	
	private void loadAlarms() {
		// Uses the activity, so this must run while the fragment is attached; the scan below stops
		// at the first nap alarm.
		alarms = AlarmStore.getAlarms(getActivity().getApplicationContext());
		hasNapAlarm = false;
		for (AlarmConfig alarm : alarms) {
			if (alarm.mType ==  AlarmConfig.TYPE_NAP) {
				hasNapAlarm = true;
				break;
			}
		}
	}
	
	private void initViews(LayoutInflater inflater) {
		bindClickListeners(inflater);
		setupList(inflater);
	}


	/**
	 * Attaches click listeners to the "add alarm" and "settings" views.
	 *
	 * @param inflater The layout inflater
	 */
	private void bindClickListeners(LayoutInflater inflater) {
		// Both views are looked up from the fragment's root view, so they must be in the inflated
		// layout or header, or setOnClickListener below fails.
		View addAlarm = getView().findViewById(R.id.add_alarm_layout);
		View settings = getView().findViewById(R.id.settings_layout);
		
		addAlarm.setOnClickListener(this);
		settings.setOnClickListener(this);
	}

	private void setupList(LayoutInflater inflater) {
		// Clear the old adapter before setting the new one
		getListView().setAdapter(null);
		setListAdapter(new AlarmListAdapter());
		// Row taps now reach onItemClick, which converts list positions to alarm indexes.
		getListView().setOnItemClickListener(this);
	}
	
	// Refreshes the visible nap timers roughly ten times a second
	private Handler tickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (  getView() != null &&  getListView() != null  ) {
				ListView list = getListView();
				// getChildAt counts from the first visible row, so position i maps to child i -
				// first; with first = 3, position 5 is child 2.
				int first = list.getFirstVisiblePosition();
				int last = list.getLastVisiblePosition();
				
				for (int i = first; i <= last; i++) {
					AlarmConfig alarm = alarms.get(i);
					if (alarm.mType == AlarmConfig.TYPE_NAP) {
						View view = list.getChildAt(i - first);
						updateNapTimer(alarm, view);
					}
				}
			}
			// The message re-posts itself every 99 ms whether or not the view exists, so only
			// stopTicking ends the loop.
			sendEmptyMessageDelayed(0, 99);
		};
	};
	
	private void startTicking() {
		tickHandler.sendEmptyMessage(0);
	}
	
	private void stopTicking() {
		tickHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * These fields are reused on every tick instead of locals; gradient and gradientMatrix are
	 * shared by every nap row the adapter binds.
	 */
	DTTextView napTimerText;
	CharSequence napTimerPrevText;
	CharSequence napTimerNewText;
	LinearGradient gradient = GradientPresets.createBlueGradient();
	Matrix gradientMatrix = new Matrix();
	private void updateNapTimer(AlarmConfig alarm, View view) {
		napTimerText = (DTTextView)view.findViewById(R.id.alarm_nap_timer_text);;
		napTimerPrevText = napTimerText.getText();
		napTimerNewText = AlarmTimeUtils.formatTimeUntilAlarm(alarm, true);
		// Setting text only when it changed avoids a relayout of the row on each 99 ms tick when
		// the shown value is the same.
		if (!napTimerNewText.equals(napTimerPrevText))
			napTimerText.setText(napTimerNewText);
	}
	
	private void toggleAlarm(int position) {		
		// position indexes alarms directly; the AlarmConfig in the list is changed in place before
		// it is saved, so the next bind shows the new state.
		AlarmConfig alarm = alarms.get(position);
		// Flips and saves the alarm, then reports its id through onAlarmToggled.
		alarm.mEnabled = !alarm.mEnabled;
		AlarmStore.saveAlarm(getActivity(), alarm);
		if (getActivity() instanceof OnAlarmListListener) {
			((OnAlarmListListener)getActivity()).onAlarmToggled(this, alarm.mId);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getActivity() instanceof OnAlarmListListener) {
			OnAlarmListListener listener = (OnAlarmListListener)getActivity();
			// Taps on header rows fall below this bound and are ignored; with one header, list
			// position 3 selects alarms.get(2).
			if (position >= getListView().getHeaderViewsCount()) {
				// list positions include the header views
				int dataPosition = position - getListView().getHeaderViewsCount();
				listener.onAlarmSelected(this,  alarms.get(dataPosition).mId);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// The add-alarm view reports onAddAlarmClicked and the settings view reports
		// onSettingsClicked. Nothing is reported if the activity does not implement
		// OnAlarmListListener.
		if (v.getId() == R.id.add_alarm_layout ) {
			if (getActivity() instanceof OnAlarmListListener)
				((OnAlarmListListener)getActivity()).onAddAlarmClicked(this);
		} else if (v.getId() == R.id.settings_layout) {
			if (getActivity() instanceof OnAlarmListListener)
				((OnAlarmListListener)getActivity()).onSettingsClicked(this);
		}
		
	}
	
	/**
	 * Builds one row per alarm, choosing visible views by mType. Rows are recycled through
	 * convertView, so every branch sets the visibility of each view it might show.
	 */
	private class AlarmListAdapter extends BaseAdapter {
		
		/**
		 * Read once when the adapter is built; index 0 labels hours 0 to 11 and index 1 labels
		 * hours 12 to 23.
		 */
		String[] amPmLabels = AlarmUtils.getAmPmStrings(getActivity());

		@Override
		public int getCount() {
			// A null list shows as an empty list instead of failing.
			return alarms != null ? alarms.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return alarms.get(position).mId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Context appContext = getActivity().getApplicationContext();
			// A recycled row keeps views set for another alarm type; the branches below reset
			// them.
			if ( convertView == null )
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.alarm_item, null);
						
			AlarmConfig alarm = alarms.get(position);
			
			String title = AlarmConfigUtils.getAlarmTitle(appContext, alarm);
			String summary =  getString(R.string.recurring) + ": " + AlarmConfigUtils.getRepeatLabel(appContext, alarm); 
			
			TextView nameTextView= (TextView) convertView.findViewById(R.id.alarm_name);
			TextView summaryTextView = (TextView) convertView.findViewById(R.id.alarm_summary);
			ImageView smallTimeIcon = (ImageView) convertView.findViewById(R.id.alarm_time_img);
			TextView bigTimeTextView = (TextView) convertView.findViewById(R.id.alarm_time);
			TextView smallTimeTextView = (TextView) convertView.findViewById(R.id.alarm_time_ampm);
			ImageView bigTimeIcon = (ImageView) convertView.findViewById(R.id.alarm_time_boxed_icon);
			DTToggleButton toggleButton = (DTToggleButton) convertView.findViewById(R.id.alarm_toggle);
			DTTextView napTimerTextView = (DTTextView)convertView.findViewById(R.id.alarm_nap_timer_text);;
			
			nameTextView.setText(title);
			
			// The recurring summary appears only for alarms with a name that are not naps.
			if ( AlarmConfigUtils.getName(alarm) != null && alarm.mType != AlarmConfig.TYPE_NAP ) {
				summaryTextView.setText(summary);
				summaryTextView.setVisibility(View.VISIBLE);
			} else {
				summaryTextView.setVisibility(View.GONE);
			}
			
			if ( alarm.mType == AlarmConfig.TYPE_TIME ) {
				String alarmTimeString = AlarmConfigUtils.formatAlarmTime(appContext, alarm, false).toUpperCase();
				
				bigTimeTextView.setText(alarmTimeString);
				bigTimeTextView.setVisibility(View.VISIBLE);

				// The AM/PM label shows only in 12-hour mode; mHour 14 is over 11 and takes
				// amPmLabels[1], while mHour 11 takes amPmLabels[0].
				if (!DateFormat.is24HourFormat(getActivity())) {
					String ampm = alarm.mHour > 11 ? amPmLabels[1] : amPmLabels[0];
					smallTimeTextView.setVisibility(View.VISIBLE);
					smallTimeTextView.setText(ampm);
				} else {
					smallTimeTextView.setVisibility(View.GONE);
				}
				
				smallTimeIcon.setVisibility(View.GONE);
				
				bigTimeIcon.setVisibility(View.GONE);
				
				napTimerTextView.setVisibility(View.GONE);
				
				toggleButton.setVisibility(View.VISIBLE);
			} else if ( alarm.mType == AlarmConfig.TYPE_SLEEP_CYCLE ) {
				String alarmTimeString = AlarmConfigUtils.formatAlarmTime(appContext, alarm, false).toUpperCase();

				bigTimeTextView.setText(alarmTimeString);
				bigTimeTextView.setVisibility(View.VISIBLE);

				if (!DateFormat.is24HourFormat(getActivity())) {
					String ampm = alarm.mHour > 11 ? amPmLabels[1] : amPmLabels[0];
					smallTimeTextView.setVisibility(View.VISIBLE);
					smallTimeTextView.setText(ampm);
				} else {
					smallTimeTextView.setVisibility(View.GONE);
				}
				
				smallTimeIcon.setImageResource(R.drawable.alarmlist_cycle);
				smallTimeIcon.setVisibility(View.VISIBLE);
				
				bigTimeIcon.setVisibility(View.GONE);
				
				napTimerTextView.setVisibility(View.GONE);
				
				toggleButton.setVisibility(View.VISIBLE);
			} else if ( alarm.mType == AlarmConfig.TYPE_SUNRISE ) {
				String alarmTimeString = AlarmConfigUtils.formatAlarmTime(appContext, alarm, false).toUpperCase();

				bigTimeTextView.setText(alarmTimeString);
				bigTimeTextView.setVisibility(View.VISIBLE);

				if (!DateFormat.is24HourFormat(getActivity())) {
					String ampm = alarm.mHour > 11 ? amPmLabels[1] : amPmLabels[0];
					smallTimeTextView.setVisibility(View.VISIBLE);
					smallTimeTextView.setText(ampm);
				} else {
					smallTimeTextView.setVisibility(View.GONE);
				}
				
				smallTimeIcon.setImageResource(R.drawable.alarmlist_sun);
				smallTimeIcon.setVisibility(View.VISIBLE);
				
				bigTimeIcon.setVisibility(View.GONE);
				
				napTimerTextView.setVisibility(View.GONE);
				
				toggleButton.setVisibility(View.VISIBLE);
			} else if ( alarm.mType == AlarmConfig.TYPE_NAP ) {
				bigTimeTextView.setVisibility(View.GONE);
				smallTimeTextView.setVisibility(View.GONE);
				smallTimeIcon.setVisibility(View.GONE);
				
				bigTimeIcon.setImageResource(R.drawable.alarmlist_nap);
				bigTimeIcon.setVisibility(View.VISIBLE);
				
				napTimerTextView.setVisibility(View.VISIBLE);
				
				toggleButton.setVisibility(View.GONE);
				
				// scale the gradient to the height of the timer text
				gradientMatrix.reset();
				// The y axis is stretched by the text size in pixels, so a 40 px text scales the
				// gradient 40 times vertically.
				gradientMatrix.preScale(1f, 1f * napTimerTextView.getTextSize());
				gradientMatrix.postTranslate(0, 0);
				gradient.setLocalMatrix(gradientMatrix);
				napTimerTextView.getPaint().setShader(gradient);      
				ViewLayerUtils.setLayerType(napTimerTextView, View.LAYER_TYPE_SOFTWARE, null);
			}
			
			// The checked state is reset from mEnabled on each bind, since a recycled row may hold
			// another alarm's state.
			toggleButton.setChecked(alarm.mEnabled);
			toggleButton.setToggleListener(new DTToggleButton.ToggleListener() {
				@Override
				public boolean onToggleRequested(DTToggleButton view) {
					// toggleAlarm runs on a later pass of the message loop, after onToggleRequested has
					// returned. position is the row's position when it was bound.
					view.post(new Runnable() {
						@Override
						public void run() {
							toggleAlarm(position);
						}
					});
					return true;
				}
				@Override
				public void onToggled(DTToggleButton view) { }
			});
			
			return convertView;
		}
		
	}
}
