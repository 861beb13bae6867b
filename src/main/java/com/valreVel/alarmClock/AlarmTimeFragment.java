/*
 * Fragment that shows one alarm's settings as a list and forwards user actions to the hosting
 * activity as numeric field codes. FieldsAdapter supplies three rows: time, repeat and ringtone. A
 * name field, a suggested-bedtimes row for saved alarms and a quiet-mode toggle are added as
 * footers, and onItemClick maps list positions to field codes for requestFieldEdit. Values are
 * read from config, and the fragment writes only the name back; other changes are reported through
 * notifyFieldChanged. Save, cancel and delete pass through the keyboard check or confirmation
 * dialog in the two onClick methods before the matching notify call.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnCycleListener;
import com.valreVel.dialog.AlertDialogFragment;
import com.valreVel.graphics.PatternDrawable;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTImageView;
import com.valreVel.widget.DTTextView;
import com.valreVel.widget.DTToggleButton;

/**
 * Screen for editing one alarm's time-related fields. Every edit, save, cancel and delete goes
 * through OnCycleListener, and only when getActivity() implements it; otherwise the event is dropped.
 */
public class AlarmTimeFragment extends BaseDTListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AlertDialogFragment.ClickListener {

	Drawable patternBackground = null;
    
    /**
     * Registers the header and footer layouts; setupTitleBar and setupButtons later find their
     * views by id through getView().
     */
    public AlarmTimeFragment () {
    	super();
    	setHeaderLayout(R.layout.title_bar);
    	setFooterLayout(R.layout.list_footer);	    	
    }
    
    /**
     * The id travels in the fragment arguments under the key "id", which Android restores when it
     * recreates the fragment.
     */
    public static AlarmTimeFragment newInstance(long alarmId) {
    	AlarmTimeFragment ret = new AlarmTimeFragment();

    	Bundle args = new Bundle();
    	args.putLong("id", alarmId);

    	ret.setArguments(args);
    	
    	return ret;
    }

	/**
	 * Decodes the pattern at 32 bits per pixel (ARGB_8888) and wraps it in a PatternDrawable.
	 */
	@Override
	protected Drawable createBackgroundDrawable() {		
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap patternBitmap = BitmapFactory.decodeResource(
        		getResources(), 
        		R.drawable.pattern_cloth_sample, opt);        
        return new PatternDrawable(patternBitmap);		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
		Log.d("AlarmTimeFragment", " * onCreateView");
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		return ret;
	}
	
	/**
	 * The setup methods find their views through getView(), so they can only run after the base
	 * view exists; that is why setup starts here rather than in onCreateView.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d("AlarmTimeFragment", " * onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		setupViews ();
	}
	
	private void setupViews () {
		populateViews(LayoutInflater.from(getActivity()));
	}

	private void populateViews (LayoutInflater inflater) {
		setupTitleBar(inflater);
		setupFooter(inflater);
		setupButtons(inflater);
	}

	View nameEditText;
	
	/**
	 * A negative mId marks a new alarm, which gets the add title and icon and no delete button;
	 * mId >= 0 shows the delete button and its separator.
	 */
	private void setupTitleBar(LayoutInflater inflater) {		
		View	header = getView();
		
		ImageView backButton = (ImageView)header.findViewById(R.id.back_button);
		ImageView titleIcon = (ImageView)header.findViewById(R.id.title_icon);
		DTTextView title = (DTTextView)header.findViewById(R.id.title);
		ImageView deleteButton = (ImageView)header.findViewById(R.id.delete_button);
		View separatorRight = header.findViewById(R.id.separator_right);
				
		// show deleteButton for existing alarms
		if (config.mId >= 0) {
			deleteButton.setVisibility (View.VISIBLE);
			separatorRight.setVisibility (View.VISIBLE);
		}
		
		String titleStr = null;
		if (config.mId < 0)  { 
			titleStr = getString(R.string.add_alarm) + " - " +  getString(R.string.time);
			titleIcon.setImageResource(R.drawable.ic_titlebar_addalarm);
		} else {
			titleStr = getString(R.string.edit_alarm);
			titleIcon.setImageResource(R.drawable.ic_bell);			
		}
		title.setText(titleStr);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener (this);
	}

	/**
	 * The positive button reads Save for existing alarms and the add-alarm label for new ones;
	 * both buttons report to onClick.
	 */
	private void setupButtons(LayoutInflater inflater) {
		View	footer = getView();
		DTButton	positiveButton = (DTButton)footer.findViewById(R.id.positive_button);
		DTButton	negativeButton = (DTButton)footer.findViewById(R.id.negative_button);

		if (config.mId >= 0)
			positiveButton.setText(R.string.save);
		else 
			positiveButton.setText(R.string.add_alarm);
				
		negativeButton.setText(R.string.cancel);
		
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}
		
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			commitNameField();
		}
	};
	
	/**
	 * The adapter is cleared first because older ListView versions reject addFooterView once an
	 * adapter is set. Each add is also wrapped in try/catch, so a refused footer only prints a
	 * stack trace.
	 */
	private void setupFooter(LayoutInflater inflater) {		
		ListView list = getListView();
				
		// clear
		list.setAdapter(null);
    	
		// Footers are built only while the list holds at most one, so running this again on the
		// same list does not add the name, suggested-times and quiet rows twice.
		if (list.getFooterViewsCount() <= 1) {

			View editView;
    	
			// Name edit 		
			editView = inflater.inflate(R.layout.alarm_field_item_editable, null);
			editView.setBackgroundResource(R.drawable.row_bg_transparent);
	    	TextView nameLabel = (TextView)editView.findViewById(R.id.label);
	    	EditText nameEdit = (EditText)editView.findViewById(R.id.field_edit);
	    	// Kept so hideKeyboard has a view to take a window token from; commitNameField looks
	    	// the same EditText up by id.
	    	this.nameEditText = nameEdit;
	    	DTImageView nameInfoIcon = (DTImageView)editView.findViewById(R.id.field_info_icon);
	    	DTImageView nameCtrlIcon = (DTImageView)editView.findViewById(R.id.field_ctrl_icon);

	    	nameLabel.setText(getString(R.string.alarm_label) + ":");
	    	nameLabel.setVisibility(View.VISIBLE);
	    	nameEdit.setVisibility(View.VISIBLE);
	    	nameInfoIcon.setVisibility(View.GONE);
	    	nameCtrlIcon.setVisibility(View.GONE);
	    	
	    	String alarmName = AlarmConfigUtils.getName(config);
	    	nameEdit.setText((alarmName != null)?alarmName:"");    	
	    	
	    	try {
	    		list.addFooterView(editView);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	// see suggested bedtimes
	        int footerViewCount = 4;
	        // footerViewCount tracks the list position of the next footer. Adapter rows take
	        // positions 0 to 2 and the name row takes 3, so the toggle lands at 4 for new alarms
	        // and at 5 once the suggested row is added.
	        if (config.mId >= 0) {
	    		editView = inflater.inflate(R.layout.alarm_see_suggested_times_item, null);
	    		editView.setBackgroundResource(R.drawable.row_bg_slight_dark);

	    		TextView label = (TextView)editView.findViewById(R.id.label);
	    		label.setText(R.string.see_suggested_bed_times);

	    		try {
	    			list.addFooterView(editView);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		footerViewCount++;
	    	}
		    	
	    	// Alarm Toggle
	    	editView = inflater.inflate(R.layout.alarm_field_item_toggle, null);			

	        // Uses the same parity rule as FieldsAdapter (odd transparent, even dark), so the
	        // stripes keep alternating: the toggle is transparent at 5 and dark at 4.
	        if (footerViewCount % 2 == 1)
	        	editView.setBackgroundResource(R.drawable.row_bg_transparent);
	        else
	        	editView.setBackgroundResource(R.drawable.row_bg_slight_dark);
	        
	    	TextView label = (TextView)editView.findViewById(R.id.label);			
	    	TextView labelSum = (TextView)editView.findViewById(R.id.label_sum);
	    	DTToggleButton toggle = (DTToggleButton)editView.findViewById(R.id.toggle);
	    	DTImageView infoIcon = (DTImageView)editView.findViewById(R.id.field_info_icon);
	    	DTImageView ctrlIcon = (DTImageView)editView.findViewById(R.id.field_ctrl_icon);

	    	String quietModeLabel = getString(R.string.quiet_mode) + ":";
	    	label.setText(quietModeLabel);			
	    	labelSum.setText(R.string.quiet_mode_description);
	    	toggle.setChecked(config.mQuiet);
	    	label.setVisibility(View.VISIBLE);
	    	toggle.setVisibility(View.VISIBLE);
	    	infoIcon.setVisibility(View.GONE);
	    	ctrlIcon.setVisibility(View.GONE);	        

	    	toggle.setToggleListener(new DTToggleButton.ToggleListener () {

				@Override
				public boolean	onToggleRequested(final DTToggleButton button) {
					// Posting runs the isChecked() read after the current event handling returns,
					// and the value is sent as field 11; config.mQuiet itself is not written here.
					button.post (new Runnable () {
						@Override
						public void		run () {
							notifyFieldChanged(11, button.isChecked());
						}
					});
					return true;
				}

				@Override
				public void		onToggled(DTToggleButton button) {
				}		
			});
	    	
	    	try {
	    		// Added as not selectable, so a tap on the row itself produces no onItemClick;
	    		// only the toggle responds.
	    		list.addFooterView(editView, null, false);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}

		}
		
    	FieldsAdapter adapter = new FieldsAdapter();
    	setListAdapter(adapter);
    	getListView().setOnItemClickListener(this);
	}
			
	/**
	 * Supplies three fixed rows at positions 0 to 2. Their text is rebuilt from config on every
	 * getView call, so notifyDataSetInvalidated is enough to refresh them.
	 */
	public class FieldsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			android.support.v4.app.FragmentActivity activity = getActivity();
			
	        // Recycled rows come back with the previous row's state, so every case sets the
	        // visibility of all four views instead of relying on the inflated layout.
	        convertView = convertView != null ? 
	        		convertView : 
	        			LayoutInflater.from(activity).inflate(R.layout.alarm_field_item, null);

	        TextView	label = (TextView)convertView.findViewById(R.id.label);
			TextView	field = (TextView)convertView.findViewById(R.id.field);
			DTImageView	infoIcon = (DTImageView)convertView.findViewById(R.id.field_info_icon);
			DTImageView ctrlIcon = (DTImageView)convertView.findViewById(R.id.field_ctrl_icon);

			if (position % 2 == 1)
				convertView.setBackgroundResource(R.drawable.row_bg_transparent);
			else
				convertView.setBackgroundResource(R.drawable.row_bg_slight_dark);
	        
			switch (position) {
				case 0: {
					label.setVisibility(View.VISIBLE);
					field.setVisibility(View.VISIBLE);
					infoIcon.setVisibility(View.GONE);
					ctrlIcon.setVisibility(View.VISIBLE);
					
			    	// force24hr true puts an AM/PM marker into 12-hour mode, and the whole string
			    	// is then upper-cased.
			    	String alarmTime = AlarmConfigUtils.formatAlarmTime(activity, config, true).toUpperCase();
			    	label.setText(getString(R.string.alarm_time) + ":");			    	
			    	field.setText(alarmTime);			    			    	
			    	ctrlIcon.setImageResource(R.drawable.ic_edit_dropdown);
				} break;
			
				case 1: {
					String alarmRepeat = getString(R.string.alarm_recurring) + ":";
			    	label.setText(alarmRepeat);
			    	
			    	label.setVisibility(View.VISIBLE);
			    	field.setVisibility(View.VISIBLE);
			    	infoIcon.setVisibility(View.GONE);
			    	ctrlIcon.setVisibility(View.GONE);
			    	
					field.setText(AlarmConfigUtils.getRepeatLabel(activity, config));					
				} break;

				case 2: {
			    	String alarmSound = getString(R.string.alarm_ringtone) + ":";
			    	label.setText(alarmSound);
			    	
			    	label.setVisibility(View.VISIBLE);  
			    	field.setVisibility(View.VISIBLE);
			    	infoIcon.setVisibility(View.VISIBLE);
			    	ctrlIcon.setVisibility(View.GONE);

			    	if (config.mRingtoneType == AlarmConfig.RINGTONE_PLAYLISTS)
			    		infoIcon.setImageResource(R.drawable.ic_settings_playlist);
			    	else
			    		infoIcon.setImageResource(R.drawable.ic_settings_music);
			    	
			    	field.setText(AlarmConfigUtils.getRingtoneLabel(activity, config));					
				} break;
				
				default:
					break;
			}
						
			return convertView;
		}
		
	}
	
	/**
	 * Reads the text straight from the view and stores an empty name as null, so titles fall back
	 * to the repeat label or the time. The name is reported as field 2, and nothing happens once
	 * the view is gone.
	 */
	private void commitNameField() {
		if (getView() != null) {
			EditText nameEdit = (EditText)getView().findViewById(R.id.field_edit);
			config.mName = nameEdit.getText().toString();
			if (config.mName.equals(""))
				config.mName = null;
			notifyFieldChanged (2, config.mName);
		}
	}

	/**
	 * For sunrise alarms, fields 9, 5 and 6 go to a confirmation dialog instead of the activity.
	 * Any other field, or any field on other alarm types, goes straight to onCycleItemSelected.
	 */
	private void requestFieldEdit(int field) {		
		// sunrise alarms cannot have some fields edited directly
		if ((config.mType == AlarmConfig.TYPE_SUNRISE) && 
			((field == 9) ||			
			 (field == 5) ||
			 (field == 6))) 
		{
			CannotEditSunriseDialog dlg = new CannotEditSunriseDialog();
			dlg.setType(0)
			.setTitle(getString(R.string.cannot_edit_sunrise_dlg_title))
			.setMessageId (R.string.cannot_edit_sunrise_dlg_msg)
			.setPositiveButtonId (R.string.edit)
			.setNegativeButtonId (R.string.cancel)
			.show(getActivity().getSupportFragmentManager(), "CannotEditSunriseDialog");
		} else {
			if (getActivity() instanceof OnCycleListener)
				((OnCycleListener)getActivity()).onCycleItemSelected(this, field);			
		}
	}
	
	/**
	 * Confirming always reports field 9 against the dialog's target fragment, whichever field
	 * opened the dialog.
	 */
	public static class CannotEditSunriseDialog extends AlertDialogFragment {

		@Override
		protected void notifyPositive () {
			android.support.v4.app.FragmentActivity activity = getActivity();
			if (activity instanceof OnCycleListener)
				((OnCycleListener)activity).onCycleItemSelected(getTargetFragment(), 9);			
		}
	}
	
	private void notifyFieldChanged (int field, Object value) {
		if (getActivity() instanceof OnCycleListener)
			((OnCycleListener)getActivity()).onCycleItemValue(this, field, value);			
	}
	
	private void notifyAlarmSaved () {
		if (getActivity() instanceof OnCycleListener)
			((OnCycleListener)getActivity()).onAlarmSaved (this);
	}
	
	private void notifyEditCancelled () {
		if (getActivity() instanceof OnCycleListener)
			((OnCycleListener)getActivity()).onEditCancelled (this);
	}
	
	private void notifyAlarmDeleted () {
		if (getActivity() instanceof OnCycleListener)
			((OnCycleListener)getActivity()).onAlarmDeleted (this);		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Invalidating the adapter makes the rows re-read config, picking up values that changed while
	 * the fragment was paused.
	 */
	@Override
	public void onResume () {
		super.onResume();
		if (getListAdapter() != null)
			((BaseAdapter)getListAdapter()).notifyDataSetInvalidated ();
	}
	
	/**
	 * Covers leaving the screen without pressing a button, so a typed name still reaches the
	 * listener.
	 */
	@Override
	  public void onPause() {
		super.onPause();

		// handle any name that was not explicitly saved
		commitNameField();
	}
	
	/**
	 * Positions follow list order: 0 to 2 are the adapter rows (time 9, repeat 4, ringtone 8), 3
	 * is the name row (2), and 4 is the suggested-bedtimes row (10). The suggested row exists only
	 * for saved alarms; for new alarms position 4 holds the toggle, which is not selectable.
	 */
	@Override
	public void	onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			requestFieldEdit (9);
			break;
		case 1:
			requestFieldEdit (4);
			break;
		case 2:
			requestFieldEdit (8);
			break;
		case 3:			
			requestFieldEdit (2);
			break;
		case 4:
			// suggested bedtimes
			requestFieldEdit (10);
			break;
		default:
			break;
		}		
	}

	/**
	 * Returns true only when the soft keyboard was showing and has been hidden; before the name
	 * field is built it returns false.
	 */
	private boolean hideKeyboard() {
		// hide keyboard
	  	boolean wasVisible = false;
	  	
	  	if (nameEditText != null) {
	  		
	  		InputMethodManager imm =
	  		    (InputMethodManager) getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
	  		wasVisible = imm.hideSoftInputFromWindow(nameEditText.getApplicationWindowToken(), 0);
		}
	  	return wasVisible;
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		// The name is committed first. If the keyboard was open, this press only hides it, and a
		// second press saves.
		case R.id.positive_button:
			commitNameField ();
			if (!hideKeyboard()) {
				notifyAlarmSaved ();
			} 
		break;
				
		// With the keyboard open, cancel discards the typed text by restoring the last committed
		// name and stays on screen; otherwise it cancels the edit.
		case R.id.negative_button:
			if (hideKeyboard()) {
				if (getView() != null) {
					EditText nameEdit = (EditText)getView().findViewById(R.id.field_edit);
					nameEdit.setText(config.mName);
				}
			} else {
				notifyEditCancelled ();
			}
		
			break;
			
		case R.id.back_button:
			notifyEditCancelled ();
			break;
		
		case R.id.delete_button:			
			confirmDelete ();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * The fragment registers itself as the dialog's target and implements
	 * AlertDialogFragment.ClickListener to receive the answer.
	 */
	private void confirmDelete () {
		
		Resources resources = getActivity().getResources();
		
		AlertDialogFragment dlg = new AlertDialogFragment();
		dlg.setType(0)
		.setTitle(resources.getString(R.string.delete_alarm))
		.setMessageId(R.string.delete_alarm_confirmation_msg)
		.setPositiveButtonId(R.string.remove)
		.setNegativeButtonId(R.string.cancel);
		dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), "ConfirmationDialog");
		
	}
	
	/**
	 * Only the positive button deletes; any other button leaves the alarm as it is.
	 */
	@Override
	public void onClick(AlertDialogFragment dialog, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			notifyAlarmDeleted ();
		}
	}
	
}
