/*
 * A fragment that lets the user set a new nap alarm, or change an existing alarm's remaining time,
 * by turning a dial whose progress is measured in hours. When the view is created, setupViews
 * fills in the title bar, dialer and buttons from the inherited config, and a timer then keeps
 * refreshing the dial's labels and position on the UI thread. Dial callbacks write the chosen time
 * into config through AlarmTimeUtils and report the hour and minute to the host activity. The
 * activity also receives save, cancel and delete notifications when it implements OnCycleListener.
 * A config.mId below zero marks a new alarm, and that test picks the behaviour everywhere.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valreVel.dialog.AlertDialogFragment;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTDialer;
import com.valreVel.widget.DTTextView;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmAddEditNapFragment extends BaseDTFragment 
	implements 
		View.OnClickListener, 
		AlertDialogFragment.ClickListener,
		DTDialer.OnDialListener{
	
	/**
	 * Minutes shown for a new nap, computed in onProgressChanged as round(progress * 60); for
	 * example, progress 0.5 gives 30.
	 */
	int napMinutes;
	Drawable icon = null;
	/**
	 * Singular and plural forms of the minutes word; index 0 is used only when the count is
	 * exactly 1. They are loaded in onCreate and rewritten once in setupDialer.
	 */
	String[] minuteLabels = new String[2];
	String leftLabel;
	
	/**
	 * Fields outlive the view, so without this guard a second onViewCreated on the same instance
	 * would space out the already spaced labels again.
	 */
	boolean labelsUppercased = false;
	
	/**
	 * Created in onViewCreated and cancelled in onDestroyView or when Save is pressed.
	 */
	Timer timer;
	
	/**
	 * The three layout ids are set here so they are in place before super.onCreateView runs.
	 */
	public AlarmAddEditNapFragment() {
		super();
		setHeaderLayout(R.layout.title_bar);
		setContentLayout(R.layout.alarm_nap_dialer);
		setFooterLayout(R.layout.list_footer);
	}

    /**
     * The alarm id is stored in the arguments bundle under "id", which survives recreation of the
     * fragment.
     */
    public static AlarmAddEditNapFragment newInstance(long id) {
    	AlarmAddEditNapFragment f = new AlarmAddEditNapFragment();
        
        Bundle args = new Bundle();
        args.putLong("id", id);
        f.setArguments(args);
        
        return f;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		minuteLabels[0] = getResources().getQuantityString(R.plurals.minutes, 1);
		minuteLabels[1] = getResources().getQuantityString(R.plurals.minutes, 2);
		leftLabel = getResources().getString(R.string.left);
		
		Log.i("AlarmAddEditNapFragment", "ON CREATE");
	  
	}
	
	/**
	 * Uppercases the text and puts a space between every pair of characters, so "left" becomes "L
	 * E F T". The input must be non-empty, because charAt(0) throws on an empty string.
	 */
	private String toSpacedUpper(String string){
		String upper = string.toUpperCase();
		StringBuilder str = new StringBuilder();
		str.append(upper.charAt(0));
		for (int i = 1; i < upper.length(); i++) {
			str.append(" ").append(upper.charAt(i));
		}
		return str.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("AlarmAddEditNapFragment", "ON CREATE VIEW");
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("AlarmAddEditNapFragment", "ON VIEW CREATED + "+(savedInstanceState!=null));
		super.onViewCreated(view, savedInstanceState);
		setupViews();
		
		timer = new Timer();        
        // Every 99 ms, with the first run after 99 ms, the timer's thread hands DialerUpdateTask to
        // the UI thread, which alone touches the views and config.
        final DialerUpdateTask task = new DialerUpdateTask();
        final Handler uiHandler = new Handler();
        timer.scheduleAtFixedRate( new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(task);
            }
        }, 99, 99 );
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A task that was posted before cancel can still run after the view is gone, which is why
		// DialerUpdateTask checks getView() for null.
		timer.cancel();
	}
	
	private void setupViews(){
		setupViews(LayoutInflater.from(getActivity()));
	}
	
	private void setupViews(LayoutInflater inflater){
		setupTitleBar(inflater);
		setupDialer(inflater);
		setupButtons(inflater);
	}
	
	private void setupTitleBar(LayoutInflater inflater){
        View titlebar = getView();
        ImageView backButton = (ImageView) titlebar.findViewById(R.id.back_button);
        ImageView titleIcon = (ImageView) titlebar.findViewById(R.id.title_icon);
        DTTextView titleText = (DTTextView) titlebar.findViewById(R.id.title);
        ImageView deleteButton = (ImageView) titlebar.findViewById(R.id.delete_button);
        View separatorRight = titlebar.findViewById(R.id.separator_right);
        
        // The delete button and its separator become visible only for stored alarms; new alarms
        // keep the layout's default visibility.
        if (config.mId >= 0) {
            deleteButton.setVisibility(View.VISIBLE);
            separatorRight.setVisibility(View.VISIBLE);
        }
        String title;
        if (config.mId < 0) {
        	title = getString(R.string.add_alarm) + " - " + getString(R.string.nap);
            titleIcon.setImageResource(R.drawable.ic_titlebar_addalarm);
        } else {
        	title = getString(R.string.edit_alarm);
            titleIcon.setImageResource(R.drawable.ic_bell);
        }
        
        titleText.setText(title);
        
        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
	}
	
	private void setupButtons(LayoutInflater inflater){
        View v = getView();

        DTButton positive = (DTButton) v.findViewById(R.id.positive_button);
        DTButton negative = (DTButton) v.findViewById(R.id.negative_button); 
        
        if (config.mId >= 0) {
        	positive.setText(R.string.save);
        } else {
        	positive.setText(R.string.add_alarm);
        }
        negative.setText(R.string.cancel);
        positive.setOnClickListener(this);
        negative.setOnClickListener(this);
	}
	
	private void setupDialer(LayoutInflater inflater){
		Context context = getActivity().getApplicationContext();
		
		// In portrait the labels get spaced capitals; in landscape they are only uppercased. The
		// same flag sets dialer orientation 1 for landscape and 0 for portrait.
		boolean isLandscape = AlarmUtils.isLandscape(context);
		if (!labelsUppercased){
			if (!isLandscape) {
				leftLabel = toSpacedUpper(leftLabel);
				minuteLabels[0] = toSpacedUpper(minuteLabels[0]);
				minuteLabels[1] = toSpacedUpper(minuteLabels[1]);
			}else{
				leftLabel = leftLabel.toUpperCase();
				minuteLabels[0] = minuteLabels[0].toUpperCase();
				minuteLabels[1] = minuteLabels[1].toUpperCase();
			}
			labelsUppercased = true;
		}
		
		DTDialer dialer = (DTDialer) this.getView().findViewById(R.id.dialer);
        
        dialer.setOrientation(isLandscape ? 1 : 0);
        if (isNewAlarm()) {
        	dialer.setIndicatorMode(100);
	        // A new alarm starts from its current distance in hours, with the label showing whole
	        // minutes. The minimum of 1/59 hour is about 61 seconds.
	        dialer.setProgress(AlarmTimeUtils.getHoursUntilAlarm(config));
	        int minutes = AlarmTimeUtils.getMinutesUntilAlarm(config);
	        dialer.setLabels(minutes+"", minutes == 1 ? minuteLabels[0] : minuteLabels[1]);
            dialer.setMinProgress(1/59.0f);
        } else {
        	dialer.setIndicatorMode(101);
	        // dialerTouched and lastDialerValue live in the instance, so a recreated view restores
	        // the last dial position and applies it to config again instead of reading the clock.
	        if (dialerTouched) {
	        	dialer.setProgress(lastDialerValue);
	        	AlarmTimeUtils.snooze(config, dialer.getProgress());
	        } else	
	        	dialer.setProgress(AlarmTimeUtils.getHoursUntilAlarm(config)); 
	        dialer.setLabels(AlarmTimeUtils.getTimeUntilAlarmText(config), leftLabel);
            // For an existing alarm the minimum is 1/780 hour, about 4.6 seconds.
            dialer.setMinProgress(1/780.0f);
        }
        dialer.setListener(this);
	}
    
	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() != null && config != null && config.mId >= 0){
			reloadIfChanged(getActivity(), config);
		}
	}
	
	/**
	 * Looks up the stored alarm by id. The edit is abandoned if that alarm is gone or its snooze
	 * start time differs from this copy; otherwise the in-memory config is kept as it is.
	 */
	private void reloadIfChanged(Context context, AlarmConfig config){
		AlarmConfig newConfig = AlarmStore.getAlarmById(context, config.mId);
		if (newConfig == null)
			notifyCancel();
		else{
			if (newConfig.mSnoozeStartTime != config.mSnoozeStartTime){
				notifyCancel();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	private boolean isNewAlarm() {
		return (config.mId < 0);
	} 
	
	/**
	 * Each notify helper does nothing when the activity is null or does not implement
	 * OnCycleListener, because instanceof is false in both cases. onTouchEnd passes key 5 with
	 * config.mHour and key 6 with config.mMin.
	 */
	private void notifyListener(int key, Object value){
		if (getActivity() instanceof AlarmDialogListeners.OnCycleListener) {
			((AlarmDialogListeners.OnCycleListener) getActivity()).onCycleItemValue(this, key, value);
		}
	}
	
	private void notifyDelete() {
		if (getActivity() instanceof AlarmDialogListeners.OnCycleListener) {
			((AlarmDialogListeners.OnCycleListener) getActivity()).onAlarmDeleted(AlarmAddEditNapFragment.this);
		}
    }
	
	private void notifyCancel(){
        if (getActivity() instanceof AlarmDialogListeners.OnCycleListener) {
            ((AlarmDialogListeners.OnCycleListener) getActivity()).onEditCancelled(AlarmAddEditNapFragment.this);
        }
	}
	
	private void notifyDone(){
        if (getActivity() instanceof AlarmDialogListeners.OnCycleListener) {
            ((AlarmDialogListeners.OnCycleListener) getActivity()).onAlarmSaved(AlarmAddEditNapFragment.this);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.positive_button:
	        	// Stopping the timer before notifyDone means no new refresh ticks are scheduled
	        	// after the save is reported.
	        	timer.purge();
	        	timer.cancel();
	        	notifyDone();
	            break;
	        case R.id.negative_button:
	        	notifyCancel();
	        	break;
	        case R.id.back_button:
	        	notifyCancel();
	        	break;
	        case R.id.delete_button: 
		    	confirmDelete();
		       break;
		}
	}
	
	private void confirmDelete() {
    	Resources res = getActivity().getResources();
        AlertDialogFragment aDialog = new AlertDialogFragment()
              .setType(0)
              .setTitle(res.getString(R.string.delete_alarm))
              .setMessageId(R.string.delete_alarm_confirmation_msg)
              .setPositiveButtonId(R.string.remove)
              .setNegativeButtonId(R.string.cancel);
            
        // Making this the target fragment routes the dialog's button press back to
        // onClick(AlertDialogFragment, int), where only the positive button deletes.
        aDialog.setTargetFragment(this, 0);
        aDialog.show(getFragmentManager(), "ConfirmationDialog");
    	
    }

	@Override
	public void onClick(AlertDialogFragment dialog, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE)
			notifyDelete();
	}
	
	/**
	 * Set on the first touch and never cleared here. Once true, DialerUpdateTask stops moving an
	 * existing alarm's dial from the clock and pushes the dial value into config instead. A
	 * lastDialerValue of -1 means no touch has happened yet.
	 */
	boolean dialerTouched = false;
	float lastDialerValue = -1;
	
	@Override
	public void onTouchStart(DTDialer view, float progress) {
		dialerTouched = true;
		lastDialerValue = progress;
	}

	@Override
	public void onProgressChanged(DTDialer view, float progress) {
		// New alarm: progress 0.25 gives napMinutes 15 and the plural label. Progress 0.0083 gives
		// 0.5, which rounds to 1 and takes the singular label.
		if (isNewAlarm()){
			AlarmTimeUtils.snoozeWithOptions(config, progress, true, true);
			napMinutes = Math.round(progress * 60);
			
			view.setLabels(String.valueOf(napMinutes), 
					napMinutes == 1 ? minuteLabels[0] : minuteLabels[1]);
		}else{
			AlarmTimeUtils.snooze(config, progress);
			
	        view.setLabels(AlarmTimeUtils.getTimeUntilAlarmText(config), leftLabel);
	        lastDialerValue = progress;
		}
	}
	
	@Override
	public void onTouchEnd(DTDialer view, float progress) {
		boolean start = isNewAlarm();
		// A new alarm reports its start flag as true here, an existing one as false. After that,
		// the resulting hour and minute go to the activity.
		AlarmTimeUtils.snoozeWithOptions(config, progress, start, true);
		notifyListener(5, config.mHour);
		notifyListener(6, config.mMin);
		if (!isNewAlarm())
			lastDialerValue = progress;
	}
	
	/**
	 * Runs on the UI thread through the Handler post. Its fields persist between ticks, and
	 * fromSnooze is never changed from true.
	 */
	private class DialerUpdateTask extends TimerTask {
		double lastUpdateMillis = 0;
		boolean fromSnooze = true;
		float snoozeProgress = 0;
		
	    @Override
	    public void run() {
	    	if (getView() != null){
		    	DTDialer view = (DTDialer) getView().findViewById(R.id.dialer);
		    	if (isNewAlarm()) {
		    		// Ticks arrive every 99 ms, but the refresh needs more than 499 ms since the
		    		// last one, so it runs about every sixth tick (5 × 99 = 495 is not enough). A
		    		// starting value of 0 lets the first tick through.
		    		if ((System.currentTimeMillis() - lastUpdateMillis) > 499) {
		    			onProgressChanged(view, view.getProgress());
		    			lastUpdateMillis = System.currentTimeMillis();
		    		}
		    	} else {
		            // While untouched, the label is refreshed on every tick, but the dial moves
		            // only on throttled passes, and a negative hour count leaves it where it is.
		            if (!dialerTouched){
		            	view.setLabels(
		            			AlarmTimeUtils.formatTimeUntilAlarm(config, fromSnooze), 
		            			leftLabel);
		            	
		    			if ((System.currentTimeMillis() - lastUpdateMillis) > 499) {
		    				snoozeProgress = AlarmTimeUtils.getHoursUntilAlarm(config);
		    				if (snoozeProgress >= 0) 
		    					view.setProgress(snoozeProgress);
		    				lastUpdateMillis = System.currentTimeMillis();
		    			}
		            } else {
		            	// After a touch, each tick applies the dial's current progress to config,
		            	// so config follows the dial rather than the dial following config.
		            	AlarmTimeUtils.snooze(config, view.getProgress());
		            }
		    	}
	    	}
	    }
	}
}
