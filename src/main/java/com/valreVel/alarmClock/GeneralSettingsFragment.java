/*
 * Shows the general alarm settings as one list: three adapter rows for snooze length, fade-in
 * length and default ringtone, followed by footer rows for alarm volume, three on/off switches,
 * delete-all and a made-with-love row. Switch changes and the volume are written to AlarmPrefs
 * directly, while row taps, the back button and dialog results are passed to the hosting
 * GeneralSettingsActivity when it implements AlarmDialogListeners.OnSettingsListener. A tap on the
 * snooze or fade-in row records lastClickedSetting, which routes the picker result that comes back
 * later and survives recreation through the saved state. Volume changes pass through
 * volumeHandler, so only the last value within a short delay is applied.
 */
package com.valreVel.alarmClock;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.dialog.AlertDialogFragment;
import com.valreVel.widget.DTImageView;
import com.valreVel.widget.DTSimpleRoundProgressBar;
import com.valreVel.widget.DTTextView;
import com.valreVel.widget.DTToggleButton;

public class GeneralSettingsFragment extends BaseDTListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AlertDialogFragment.ClickListener {
    /**
     * Bundle key under which lastClickedSetting is saved and restored across recreation.
     */
    private final String lastSettingKey = "LastSettingClicked";

    /**
     * Applies a volume percent carried in Message.what; setupFooterRows debounces messages into it
     * and onDestroy drops pending ones.
     */
    private Handler volumeHandler;

    /**
     * Shared by the three switch rows; each row's tag picks the preference the listener writes.
     */
    DTToggleButton.ToggleListener toggleListener;

    /**
     * Names the picker opened last, so onClick(AlertDialogFragment, int) knows whether a returned index is a
     * snooze or a fade-in choice. Only those two rows set it.
     */
    String lastClickedSetting = null;

    public GeneralSettingsFragment() {
        // Handler() binds to the looper of the thread that creates the fragment, so volume updates
        // run on that thread.
        volumeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what holds the 0 to 100 percent from the progress bar, not a message code.
                int volPercent = msg.what;

                AlarmPrefs.setRingtoneVolume(getActivity().getApplicationContext(),
                        volPercent / 100.0f);

                    /* also change the system volume for alarm stream */
                AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // Scales the percent to the stream's own steps: 75 percent of a maximum of 7 is
                // round(5.25) = 5.
                int newVol = Math.round((maxVol * volPercent) / 100.0f);
                // FLAG_PLAY_SOUND plays a sample at the new level so the change can be heard.
                am.setStreamVolume(AudioManager.STREAM_ALARM, newVol, AudioManager.FLAG_PLAY_SOUND);
            }
        };
        toggleListener = new DTToggleButton.ToggleListener() {
                    @Override
                    public boolean onToggleRequested(DTToggleButton btn) {
                        return true;
                    }
                    @Override
                    public void onToggled(DTToggleButton btn) {
                        Context appContext = getActivity().getApplicationContext();
                        // The tag set in setupFooterRows selects which preference this change
                        // writes.
                        if (btn.getTag() == "keyShowNotification") {
                            AlarmPrefs.setNotificationShown(getActivity(), btn.isChecked());
                            if (btn.isChecked()) {
                                // Turning it on hands off to AlarmStore.scheduleNextAlarm; turning
                                // it off clears the set notification right away.
                                AlarmStore.scheduleNextAlarm(appContext, true);
                            } else {
                                AlarmNotifications.cancelAlarmSetNotification(appContext);
                            }

                            // The host hears about the change only after the preference has been
                            // written.
                            if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                                ((GeneralSettingsActivity)getActivity()).onSettingClicked(GeneralSettingsFragment.this, "keyShowNotification");
                            }
                        } else if (btn.getTag() == "keyKeepScreenOn") {
                            // Keep-screen-on and vibrate only store the new state and tell the
                            // host; nothing is rescheduled for them.
                            AlarmPrefs.setKeepScreenOn(getActivity(), btn.isChecked());
                            if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                                ((GeneralSettingsActivity)getActivity()).onSettingClicked(GeneralSettingsFragment.this, "keyKeepScreenOn");
                            }
                        } else if (btn.getTag() == "keyVibrate") {
                            AlarmPrefs.setVibrate(getActivity(), btn.isChecked());
                            if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                                ((GeneralSettingsActivity)getActivity()).onSettingClicked(GeneralSettingsFragment.this, "keyVibrate");
                            }
                        }
                    }
                };

        // Registers the title bar layout, whose back button, icon and title setupTitleBar later
        // looks up from getView().
        setHeaderLayout(R.layout.title_bar);
    }

    public static GeneralSettingsFragment newInstance(long alarmId) {

        // The alarm id goes into the arguments bundle, which the framework keeps across fragment
        // recreation.
        GeneralSettingsFragment f = new GeneralSettingsFragment();

        Bundle args = new Bundle();
        args.putLong("id", alarmId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only present after recreation; a fresh fragment starts with no recorded picker.
        if (savedInstanceState != null) {
            lastClickedSetting = savedInstanceState.getString(lastSettingKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a picker result that arrives after recreation can still be routed by
        // onClick(AlertDialogFragment, int).
        outState.putString(lastSettingKey, lastClickedSetting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs here because the title bar and list views are looked up from the view that now
        // exists.
        setupList();
    }

    private void setupList() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        setupViews(inflater);
    }

    private void setupViews(LayoutInflater inflater) {

        // Title bar first, then the footer rows and adapter.
        setupTitleBar(inflater);
        setupFooterRows(inflater);
        setupPlaceholder(inflater);
    }

    private void setupTitleBar(LayoutInflater inflater) {

        // The title bar views are found in the whole fragment view rather than in a separate
        // header view.
        View headerView  = getView();

        DTImageView backButton = (DTImageView) headerView.findViewById(R.id.back_button);
        DTImageView titleIcon = (DTImageView) headerView.findViewById(R.id.title_icon);
        DTTextView title = (DTTextView) headerView.findViewById(R.id.title);

        title.setText(R.string.settings);
        titleIcon.setImageResource(R.drawable.ic_titlebar_settings);

        // Back taps arrive in onClick(View), which passes them to the host.
        backButton.setOnClickListener(this);
    }

    @Override
    protected boolean isFooterWrapContent() {
        return true;
    }

    private void setupPlaceholder(LayoutInflater inflater) {
    }

    private void setupFooterRows(LayoutInflater inflater) {
        Context appContext = getActivity().getApplicationContext();
        ListView list = getListView();

        // The adapter is detached before footers are added, since older ListView versions accept
        // footers only while no adapter is set; setListAdapter installs the new one at the end.
        list.setAdapter(null);

        // footer rows are only added once
        if (list.getFooterViewsCount() <= 1)
        {
            // On later calls the count check skips this block, so rows are not doubled and only
            // the adapter and click listener are set again.
            View volItem = inflater.inflate(R.layout.alarm_set_vol, null);
            volItem.setBackgroundResource(R.drawable.row_bg_transparent_no_click);

            // The stored volume is a 0 to 1 fraction: 0.75 shows as 75.
            int currVolPercent = Math.round(AlarmPrefs.getRingtoneVolume(appContext) * 100.0f);

            DTSimpleRoundProgressBar volProgress = (DTSimpleRoundProgressBar) volItem.findViewById(R.id.vol_bar);
            volProgress.setProgress(currVolPercent);

            volProgress.setOnProgressListener(new DTSimpleRoundProgressBar.OnProgressListener() {
                @Override
                public void onProgressChanged(View v, int progress) {
                    // apply only the latest volume after a short delay
                    volumeHandler.removeCallbacksAndMessages(null);
                    // Each change clears the pending message, so while dragging only a value held
                    // for 299 ms reaches volumeHandler.
                    volumeHandler.sendEmptyMessageDelayed(progress, 299);
                }
            });

            // Added with isSelectable false, like the three switch rows, so taps on them never
            // reach onItemClick.
            list.addFooterView(volItem, null, false);

            /* Vibrate Option */
            {
                View vibItem = inflater.inflate(R.layout.toggle_pref, null);
                // Footer backgrounds keep alternating after the adapter rows: the last adapter row
                // is dark, so volume is transparent, vibrate dark, notification transparent, and
                // so on.
                vibItem.setBackgroundResource(R.drawable.row_bg_slight_dark_no_click);

                DTTextView vibLabelText = (DTTextView)vibItem.findViewById(R.id.label);
                DTTextView vibSumText = (DTTextView)vibItem.findViewById(R.id.label_sum);
                DTToggleButton vibToggle = (DTToggleButton)vibItem.findViewById(R.id.toggle);
                boolean isVibEnabled = AlarmPrefs.isVibrateEnabled(appContext);

                vibLabelText.setText(getString(R.string.vibrate) + ":");
                vibToggle.setChecked(isVibEnabled);
                vibToggle.setToggleListener(toggleListener);
                // The tag is what toggleListener.onToggled compares to choose the preference.
                vibToggle.setTag("keyVibrate");

                try {
                    // The summary id is read by field name from ResourceIds.StringIds; a missing
                    // field throws, and the summary line is hidden instead.
                    int resId = ResourceIds.StringIds.class.getField("vibrate_summary").getInt(null);
                    vibSumText.setText(resId);
                }
                catch (Exception e) {
                    vibSumText.setVisibility(View.GONE);
                }

                list.addFooterView(vibItem, null, false);
            }

            /* Show Notification Option */
            {
                View notifItem = inflater.inflate(R.layout.toggle_pref, null);
                notifItem.setBackgroundResource(R.drawable.row_bg_transparent_no_click);

                DTTextView notifLabelText = (DTTextView)notifItem.findViewById(R.id.label);
                DTTextView notifSumText = (DTTextView)notifItem.findViewById(R.id.label_sum);
                DTToggleButton notifToggle = (DTToggleButton)notifItem.findViewById(R.id.toggle);
                // The switch shows the stored value when the row is built; later changes come back
                // through toggleListener.
                boolean isNotifEnabled = AlarmPrefs.isNotificationShown(appContext);

                notifLabelText.setText(getString(R.string.notif_pref) + ":");
                notifToggle.setChecked(isNotifEnabled);
                notifToggle.setToggleListener(toggleListener);
                notifToggle.setTag("keyShowNotification");

                try {
                    int resId = ResourceIds.StringIds.class.getField("notif_pref_summary").getInt(null);
                    notifSumText.setText(resId);
                }
                catch (Exception e) {
                    notifSumText.setVisibility(View.GONE);
                }

                list.addFooterView(notifItem, null, false);
            }

            /* keep screen on Option */
            {
                View screenOnItem = inflater.inflate(R.layout.toggle_pref, null);
                screenOnItem.setBackgroundResource(R.drawable.row_bg_slight_dark_no_click);

                DTTextView screenOnLabelText = (DTTextView)screenOnItem.findViewById(R.id.label);
                DTTextView screenOnSumText = (DTTextView)screenOnItem.findViewById(R.id.label_sum);
                DTToggleButton screenOnToggle = (DTToggleButton)screenOnItem.findViewById(R.id.toggle);
                boolean isScreenOnEnabled = AlarmPrefs.isKeepScreenOn(appContext);

                screenOnLabelText.setText(getString(R.string.keep_screen_on) + ":");
                screenOnToggle.setChecked(isScreenOnEnabled);
                screenOnToggle.setToggleListener(toggleListener);
                screenOnToggle.setTag("keyKeepScreenOn");

                try {
                    int resId = ResourceIds.StringIds.class.getField("keep_screen_on_summary").getInt(null);
                    screenOnSumText.setText(resId);
                }
                catch (Exception e) {
                    screenOnSumText.setVisibility(View.GONE);
                }

                list.addFooterView(screenOnItem, null, false);
            }

            /* delete all */
            {
                View deleteItem = inflater.inflate(R.layout.alarm_delete_item, null);
                deleteItem.setBackgroundResource(R.drawable.row_bg_transparent);

                ImageView deleteIcon = (ImageView) deleteItem.findViewById(R.id.value_icon);
                TextView deleteText = (TextView) deleteItem.findViewById(R.id.value);

                deleteIcon.setImageResource(R.drawable.ic_delete);
                deleteText.setText(R.string.delete_all_alarms);
                // Added selectable, unlike the rows above, so a tap reaches onItemClick, whose
                // delete-all case opens the confirmation dialog.
                list.addFooterView(deleteItem);
            }

            /* made with love */
            {
                View madeWithLoveItem = inflater.inflate(R.layout.made_with_love, null);
                madeWithLoveItem.setBackgroundResource(R.drawable.row_bg_slight_dark);
                // Also selectable; onItemClick passes its tap to the host.
                list.addFooterView(madeWithLoveItem);
            }
        }

        // A new adapter on each call; its three rows come before the footers in the list.
        setListAdapter(new SettingsAdapter());

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A volume change still waiting is dropped with the activity.
        volumeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Supplies the three preference rows; the item and its id are just the position.
     */
    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed at three rows, matching onItemClick's cases 0 to 2.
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

            FragmentActivity activity = getActivity();

            // Reused rows keep whatever they showed before, so each case sets the visibility of
            // the label, value and both icons again.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                convertView = inflater.inflate(R.layout.alarm_field_item_pref, null);
            }

            DTTextView labelText = (DTTextView)convertView.findViewById(R.id.label);
            DTTextView labelSumText = (DTTextView)convertView.findViewById(R.id.label_sum);
            DTTextView dataText = (DTTextView) convertView.findViewById(R.id.field);

            DTImageView infoIcon = (DTImageView) convertView.findViewById(R.id.field_info_icon);
            DTImageView ctrlIcon = (DTImageView) convertView.findViewById(R.id.field_ctrl_icon);

            // Odd positions are transparent and even ones slightly dark, giving striped rows.
            if (position % 2 == 1) {
                convertView.setBackgroundResource(R.drawable.row_bg_transparent);
            } else {
                convertView.setBackgroundResource(R.drawable.row_bg_slight_dark);
            }

            switch(position) {
                case 0:
                {
                    labelText.setText(getString(R.string.snooze_duration) + ":");
                    labelText.setVisibility(View.VISIBLE);
                    dataText.setVisibility(View.VISIBLE);
                    infoIcon.setVisibility(View.GONE);
                    ctrlIcon.setVisibility(View.VISIBLE);

                    // The value comes from AlarmUtils each time the row is drawn.
                    String duration = AlarmUtils.getSnoozeLabel(activity);
                    dataText.setText(duration);
                    ctrlIcon.setImageResource(R.drawable.ic_edit_dropdown);

                    try {
                        int resId = ResourceIds.StringIds.class.getField("snooze_duration_summary").getInt(null);
                        labelSumText.setText(resId);
                    }
                    catch (Exception e) {
                        labelSumText.setVisibility(View.GONE);
                    }

                }
                break;
                case 1:
                    labelText.setText(getString(R.string.fade_in_duration) + ":");
                    labelText.setVisibility(View.VISIBLE);
                    dataText.setVisibility(View.VISIBLE);
                    infoIcon.setVisibility(View.GONE);
                    ctrlIcon.setVisibility(View.VISIBLE);

                    String fadeInLabel = AlarmUtils.getFadeInLabel(activity);
                    dataText.setText(fadeInLabel);
                    ctrlIcon.setImageResource(R.drawable.ic_edit_dropdown);

                    try {
                        int resId = ResourceIds.StringIds.class.getField("fade_in_duration_summary").getInt(null);
                        labelSumText.setText(resId);
                    }
                    catch (Exception e) {
                        labelSumText.setVisibility(View.GONE);
                    }

                break;

                case 2:
                    labelText.setText(getString(R.string.default_ringtone) + ":");
                    labelText.setVisibility(View.VISIBLE);
                    dataText.setVisibility(View.VISIBLE);
                    // The ringtone row swaps the dropdown icon for an info icon: a playlist icon
                    // for RINGTONE_PLAYLISTS and a music icon for any other type.
                    infoIcon.setVisibility(View.VISIBLE);
                    ctrlIcon.setVisibility(View.GONE);

                    String ringtoneTitle = AlarmPrefs.getRingtoneName(activity);

                    if (AlarmPrefs.getRingtoneType(activity) == AlarmConfig.RINGTONE_PLAYLISTS) {
                        infoIcon.setImageResource(R.drawable.ic_settings_playlist);
                    }
                    else {
                        infoIcon.setImageResource(R.drawable.ic_settings_music);
                    }

                    dataText.setText(ringtoneTitle);

                    try {
                        int resId = ResourceIds.StringIds.class.getField("default_ringtone_summary").getInt(null);
                        labelSumText.setText(resId);
                    }
                    catch (Exception e) {
                        labelSumText.setVisibility(View.GONE);
                    }

                    break;
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Cases 0 to 2 are the adapter rows; the only footer taps that can arrive are delete-all
        // and made-with-love, since the other footers were added non-selectable.
        switch (position) {
            case 0:     // snooze duration
            {

                if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                    ((GeneralSettingsActivity)getActivity()).onSettingClicked(this, "keyDefaultSnoozeDuration");
                    // Recorded only after the host was told, so onClick(AlertDialogFragment, int) can route
                    // the returned index. The ringtone row records nothing.
                    lastClickedSetting = "keyDefaultSnoozeDuration";
                }
            }
            break;
            case 1:     // fade in duration
            {
                if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                    ((GeneralSettingsActivity)getActivity()).onSettingClicked(this, "keyFadeInDuration");
                    lastClickedSetting = "keyFadeInDuration";
                }
            }
            break;
            case 2:     // default ringtone
            {
                if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                    ((GeneralSettingsActivity)getActivity()).onSettingClicked(this, "keyDefaultRingtoneUri");
                }
            }
            break;
            case 7:     // delete all
            {
                Resources res = getActivity().getResources();

                // The host deletes only when onClick(AlertDialogFragment, int) later sees
                // BUTTON_POSITIVE from this dialog.
                final AlertDialogFragment alertDialog = new AlertDialogFragment()
                        .setType(0)
                        .setTitle(res.getString(R.string.delete_all_alarms))
                        .setMessageId(R.string.delete_all_alarms_msg)
                        .setPositiveButtonId(R.string.remove)
                        .setNegativeButtonId(R.string.cancel);

                // Targets this fragment, which implements AlertDialogFragment.ClickListener, so
                // the confirmation result can come back to onClick(AlertDialogFragment, int).
                alertDialog.setTargetFragment(this, 0);
                // Shown under the tag "ConfirmationDialog" through this fragment's manager.
                alertDialog.show(getFragmentManager(),"ConfirmationDialog");
            }
            break;
            case 8: {   // made with love
                if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                    ((GeneralSettingsActivity)getActivity()).onMadeWithLoveClicked(this);
                }
                break;
            }
        };
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back_button:
                {
                    // Passed to the host only when it implements the listener.
                    if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                        ((GeneralSettingsActivity)getActivity()).onBackClicked(this);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(AlertDialogFragment alertFragment, int button) {

        // Dialog button constants are negative (BUTTON_POSITIVE is -1), so a non-negative value is
        // a list index from a snooze or fade-in picker.
        if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener && button >= 0) {

            AlarmDialogListeners.OnSettingsListener parent = (GeneralSettingsActivity)getActivity();

            // lastClickedSetting chooses between the two pickers; the index is passed on
            // unchanged.
            if (lastClickedSetting.equals("keyDefaultSnoozeDuration")) {
                parent.onSnoozeChosen(this, button);
            }
            else if (lastClickedSetting.equals("keyFadeInDuration")) {
                parent.onFadeInChosen(this, button);
            }

            // Dismissed only on the picker path.
            alertFragment.dismiss();
        }

        // Reached by the delete-all confirmation; a picker index is non-negative and so never
        // equals BUTTON_POSITIVE.
        if (button == Dialog.BUTTON_POSITIVE) {
            if (getActivity() instanceof AlarmDialogListeners.OnSettingsListener) {
                ((GeneralSettingsActivity)getActivity()).onDeleteAllConfirmed(this);
            }
        }
    }

}
