/*
 * Shows a read-only list of suggested bedtimes for the alarm held in config, under a title naming
 * that alarm's time and a recommendation header row, with a single OK button. onViewCreated loads
 * times from AlarmConfigUtils.getPreAlarmTimes(config), then builds the title bar, the list and
 * the buttons in that order; the inner adapter reads the shared times array directly. The
 * "JustCreated" flag kept in the arguments Bundle decides whether the title shows the alarm-set
 * icon. OK hands control back to the activity through OnBackListener.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnBackListener;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTImageView;
import com.valreVel.widget.DTTextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment for suggesting bedtimes to user.
 *
 */
public class BedTimesFragment extends BaseDTListFragment implements View.OnClickListener {
    /**
     * Stores the id under "id" in the arguments Bundle, which also gives setJustCreated and
     * isJustCreated a Bundle to work on.
     */
    public static BedTimesFragment newInstance(long id) {
        BedTimesFragment fragment= new BedTimesFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onViewCreated fills it; while it is null the adapter reports zero rows.
     */
    Calendar[] times;

    Drawable background = null;

    /**
     * The header and footer layouts are registered here, so they are in place before onCreateView
     * runs.
     */
    public BedTimesFragment() {
        super();
        setHeaderLayout(R.layout.title_bar_no_options);
        setFooterLayout(R.layout.list_footer);
    }

    /**
     * Writes the flag into the Bundle from getArguments() and passes that Bundle back to setArguments.
     */
    public void setJustCreated(boolean b) {
        // Requires arguments to exist, as newInstance provides; without them args is null.
        Bundle args = getArguments();
        args.putBoolean("JustCreated", b);
        setArguments(args);
    }

    /**
     * A missing key reads as false, so a fragment never flagged shows no icon.
     */
    public boolean isJustCreated() {
        Bundle args = getArguments();
        return args.containsKey("JustCreated")
                ? args.getBoolean("JustCreated") : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        Log.d("SuggestedBedTimesFragment", " * onCreateView");
        View v = super.onCreateView(inflater, container, b);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("SuggestedBedTimesFragment", " * onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Must be loaded before initViews, because setupList attaches the adapter that indexes
        // into times.
        times = AlarmConfigUtils.getPreAlarmTimes(config);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        setupViews(inflater);
    }

    private void setupViews(LayoutInflater inflater) {
        setupTitleBar(inflater);
        setupList(inflater);
        setupButtons(inflater);
    }

    private void setupTitleBar(LayoutInflater inflater) {
        Context appContext = getActivity().getApplicationContext();
        View v = getView();
        // Get title bar information
        DTImageView titleIcon = (DTImageView) v.findViewById(R.id.title_icon);
        DTTextView title = (DTTextView) v.findViewById(R.id.title);

        // The title is the alarm_set_for string, a space, then the alarm's formatted time.
        String titleText = getString(R.string.alarm_set_for);
        titleText += " ";
        titleText += AlarmConfigUtils.formatAlarmTime(appContext, config, true);

        // The alarm-set icon shows only while the JustCreated flag is true; otherwise it is
        // removed from layout with GONE.
        if (isJustCreated()) {
            titleIcon.setImageResource(R.drawable.alarmset);
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setScaleType(ImageView.ScaleType.CENTER);
        } else
            titleIcon.setVisibility(View.GONE);

        title.setText(titleText);
    }

    private void setupButtons(LayoutInflater inflater) {
        View v = getView();
        DTButton positiveButton = (DTButton) v.findViewById(R.id.positive_button);
        DTButton negativeButton = (DTButton) v.findViewById(R.id.negative_button);
        // Only the positive button stays visible, relabelled as OK.
        negativeButton.setVisibility(View.GONE);
        positiveButton.setText(R.string.ok);
        positiveButton.setOnClickListener(this);
    }

    /**
     * Every row is disabled, so the suggestions can be read but not selected.
     */
    private class BedTimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return times != null ? times.length : 0;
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
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = (LayoutInflater.from(getActivity())
                        .inflate(R.layout.suggested_bed_times_item, null));
            }
            View checkbox = convertView.findViewById(R.id.checkbox);
            DTTextView label = (DTTextView) convertView.findViewById(R.id.label);

            // Rows alternate between the first two gradientColors entries: position 0 uses index
            // 0, 1 uses index 1, 2 uses index 0 again.
            convertView.setBackgroundColor(gradientColors[position % 2]);

            // The row layout carries a checkbox, which this list hides.
            checkbox.setVisibility(View.GONE);

            Calendar item = times[position];
            Context appContext = getActivity().getApplicationContext();

            String time = AlarmConfigUtils.formatTime(appContext, item, true);
            // Upper-cases the text with the default locale, so any letters, such as an am/pm
            // marker, show in capitals.
            time = time.toUpperCase(Locale.getDefault());
            label.setText(time);

            return convertView;
        }

    }

    private void setupList(LayoutInflater inflater) {
        ListView listView = getListView();
        BedTimeAdapter adapter = new BedTimeAdapter();
        // The adapter is detached before the header is added, since on older platform versions
        // ListView accepts header views only while no adapter is set.
        listView.setAdapter(null);

        // Adds the recommendation header only while at most one header is present, so rebuilding
        // the view does not stack copies.
        if (listView.getHeaderViewsCount() <= 1) {
            View headerView = inflater.inflate(R.layout.double_line_recommendation, null);
            headerView.setBackgroundResource(R.drawable.row_bg_transparent_no_click);
            TextView title = (TextView) headerView.findViewById(R.id.title);
            TextView subtitle = (TextView) headerView.findViewById(R.id.subtitle);
            title.setText(R.string.you_should_go_to_bed);
            subtitle.setText(R.string.assuming_14);
            
            // Added as a non-selectable header.
            listView.addHeaderView(headerView, null, false);
        }

        setListAdapter(adapter);
    }


    /**
     * Does nothing unless getActivity() implements OnBackListener.
     */
    private void onPositiveClicked() {
        // The OK button only notifies the activity; the fragment does not remove itself.
        if (getActivity() instanceof OnBackListener) {
            ((OnBackListener) getActivity()).onBack(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_button: {
                onPositiveClicked();
                break;
            }
        }
    }
}
