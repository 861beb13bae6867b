/*
 * Lists suggested wake-up times, taken from AlarmConfigUtils.getSuggestedTimes for the current
 * moment, each with a checkbox; tapping a row toggles its tick. Add alarms passes the ticked times
 * to the activity through OnSuggestedTimesListener, and Cancel reports the cancellation. times and
 * checked are parallel arrays shared by the adapter, the item click handler and onPositiveClicked.
 * Both are filled only while null, so ticks survive the view being rebuilt as long as the fragment
 * instance lives.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnSuggestedTimesListener;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTImageView;
import com.valreVel.widget.DTTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment for suggesting wakeup times to user.
 *
 */
public class WakeUpTimesFragment extends BaseDTListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static WakeUpTimesFragment newInstance(long id) {
        WakeUpTimesFragment fragment= new WakeUpTimesFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parallel to checked: index i in both arrays describes the same row.
     */
    Calendar[] times;
    boolean[] checked;

    Drawable background = null;

    public WakeUpTimesFragment() {
        super();
        setHeaderLayout(R.layout.title_bar);
        setFooterLayout(R.layout.list_footer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        Log.d("SuggestedWakeUpFragment", " * onCreateView");
        View v = super.onCreateView(inflater, container, b);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("SuggestedWakeUpFragment", " * onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Computed only once per fragment instance, so a rebuilt view shows the same list.
        if (times == null) {
            times = AlarmConfigUtils.getSuggestedTimes(Calendar.getInstance(), true);
        }
        // Ticks index 2 by default, or the last index when there are fewer than three times (two
        // times tick index 1); with no times no array is made.
        if (checked == null && times.length > 0) {
            checked = new boolean[times.length];
            checked[Math.min(2, times.length-1)] = true;
        }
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
        View v = getView();
        DTImageView backButton = (DTImageView) v.findViewById(R.id.back_button);
        DTImageView titleIcon = (DTImageView) v.findViewById(R.id.title_icon);
        DTTextView title = (DTTextView) v.findViewById(R.id.title);
        View separator = v.findViewById(R.id.separator);

        // Fixed title; the icon, separator and back button are all hidden.
        title.setText(R.string.you_should_wake_up_at);
        titleIcon.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
    }

    private void setupButtons(LayoutInflater inflater) {
        View v = getView();
        DTButton positiveButton = (DTButton) v.findViewById(R.id.positive_button);
        DTButton negativeButton = (DTButton) v.findViewById(R.id.negative_button);
        positiveButton.setText(R.string.add_alarms);
        negativeButton.setText(R.string.cancel);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    private class WakeUpTimeAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = (LayoutInflater.from(getActivity())
                        .inflate(R.layout.suggested_bed_times_item, null));
            }
            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            DTTextView label = (DTTextView) convertView.findViewById(R.id.label);

            Context appContext = getActivity().getApplicationContext();

            convertView.setBackgroundColor(gradientColors[position % 2]);
            // Sets the checkbox state on every bind, because a recycled row keeps the state of the
            // row it last showed.
            checkbox.setChecked(checked[position]);

            Calendar item = times[position];
            String time = AlarmConfigUtils.formatTime(appContext, item, true);
            time = time.toUpperCase(Locale.getDefault());
            label.setText(time);

            return convertView;
        }
    }

    private void setupList(LayoutInflater inflater) {
        ListView listView = getListView();
        WakeUpTimeAdapter adapter = new WakeUpTimeAdapter();
        listView.setAdapter(null);

        // Adds the footer only while at most one footer is present, so rebuilding the view does
        // not stack copies.
        if (listView.getFooterViewsCount() <= 1) {
            View footerView = inflater.inflate(R.layout.customize_later, null);
            TextView note = (TextView) footerView.findViewById(R.id.note);
            TextView msg = (TextView) footerView.findViewById(R.id.msg);
            msg.setText(R.string.you_can_customize_later);
            note.setText(R.string.assuming_14);

            // If adding the footer throws NullPointerException, the stack trace is printed and the
            // list is built without that footer.
            try {
                listView.addFooterView(footerView, null, false);
                listView.setFooterDividersEnabled(true);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

        setListAdapter(adapter);
        // Row taps go to onItemClick, which toggles the ticks.
        getListView().setOnItemClickListener(this);
    }

    /**
     * Passes the ticked times to the listener in list order, and passes an empty list when none
     * are ticked. Does nothing unless getActivity() implements OnSuggestedTimesListener.
     */
    private void onPositiveClicked() {
        if (getActivity() instanceof OnSuggestedTimesListener) {
            OnSuggestedTimesListener listener = (OnSuggestedTimesListener)getActivity();
            ArrayList<Calendar> calendarTimes = new ArrayList<Calendar>();
            // Walks the arrays in index order, so the picked list keeps the on-screen order.
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    calendarTimes.add(times[i]);
                }
            }
            listener.onSuggestedTimesPicked(this, calendarTimes);
        }
    }
    
    /**
     * Reports cancellation only; the tick state is left as it was.
     */
    private void onNegativeClicked() {
        if (getActivity() instanceof OnSuggestedTimesListener) {
            OnSuggestedTimesListener listener = (OnSuggestedTimesListener)getActivity();
            listener.onSuggestedTimesCancelled(this);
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
            case R.id.negative_button: {
                onNegativeClicked();
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Footer rows come after the data rows, so positions at or beyond times.length are
        // ignored.
        if (position < times.length) {
            checked[position] = !checked[position];
            // Invalidating the adapter makes the list rebind its rows, so the toggled checkbox
            // shows the new state.
            if (getListAdapter() instanceof BaseAdapter) {
                ((BaseAdapter)getListAdapter()).notifyDataSetInvalidated();
            }
        }
    }
}
