/*
 * Shows a four-row list of alarm types under a title bar and hands the user's choice to the
 * hosting activity. newInstance stores an id in the fragment arguments. Once the view exists,
 * onViewCreated wires the title bar, adapter and item clicks. A row click maps its position to an
 * AlarmConfig type and sends it, with getArgumentId(), to the activity's onAlarmTypeSelected. The
 * back button goes to onAlarmTypeCancelled instead.
 */
package com.valreVel.alarmClock;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.widget.DTTextView;

/**
 * Lists four alarm types and reports the choice to the hosting activity. Selections and the back
 * button do nothing if the activity does not implement OnAlarmTypeListener.
 */
public class AddAlarmFragment extends BaseDTListFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    Drawable icon = null;

    public AddAlarmFragment() {
        super();

        setHeaderLayout( R.layout.title_bar );
    }

    /**
     * Arguments, unlike fields, are kept when the system re-creates the fragment, so the id is
     * still there when a type is later reported.
     */
    public static AddAlarmFragment newInstance( long id ) {
        AddAlarmFragment fragment = new AddAlarmFragment();
        Bundle b = new Bundle();
        b.putLong( "id", id );
        fragment.setArguments( b );
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup all the views
        setupViews( LayoutInflater.from(getActivity()) );
    }

    /**
     * Runs from onViewCreated rather than the constructor because each step looks up children of
     * getView() or uses getListView(), and both need the view to exist.
     */
    private void setupViews( LayoutInflater inflater ) {
        setupTitleBar(inflater);
        setupAlarmTypeList(inflater);
        setupExtras(inflater);
    }

    /**
     * The back button's clicks go to onClick, which reacts only to R.id.back_button, so other
     * views can share this listener without side effects.
     */
    private void setupTitleBar(LayoutInflater inflater) {
        View v = getView();
        ImageView back = (ImageView) v.findViewById( R.id.back_button );
        ImageView icon = (ImageView) v.findViewById( R.id.title_icon );
        DTTextView title = (DTTextView) v.findViewById( R.id.title );
        title.setText( R.string.add_alarm );
        icon.setImageResource( R.drawable.ic_titlebar_addalarm );

        back.setOnClickListener( this );
    }

    private void setupAlarmTypeList(LayoutInflater inflater) {
        getListView().setAdapter(null);
        setListAdapter(new AlarmTypeAdapter());
        // Item clicks go to onItemClick, whose positions 0 to 3 match the four rows built by
        // AlarmTypeAdapter.
        getListView().setOnItemClickListener(this);
    }

    private void setupExtras( LayoutInflater inflater ) {
    }

    /**
     * getActivity() is null once the fragment is detached, and instanceof is false for null, so a
     * late click is dropped rather than crashing; the same holds for an activity without the
     * listener.
     */
    private void notifyTypeSelected( int type ) {
        if (getActivity() instanceof AlarmDialogListeners.OnAlarmTypeListener) {
            ((AlarmDialogListeners.OnAlarmTypeListener) getActivity()).onAlarmTypeSelected(this, getArgumentId(), type );
        }
    }

    /**
     * Follows the same rule as notifyTypeSelected: no listener, no callback.
     */
    private void notifyDismissed() {
        if (getActivity() instanceof AlarmDialogListeners.OnAlarmTypeListener) {
            ((AlarmDialogListeners.OnAlarmTypeListener) getActivity()).onAlarmTypeCancelled( this );
        }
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Alarm types: 2000 time, 2001 cycle, 2002 sunrise, 2003 nap
        int type = AlarmConfig.TYPE_TIME;
        // Position 0, or any position outside 1 to 3, keeps the time type; for example position 2,
        // the sunrise row, becomes TYPE_SUNRISE.
        switch( position ) {
            case 1:
                type = AlarmConfig.TYPE_SLEEP_CYCLE;
                break;
            case 2:
                type = AlarmConfig.TYPE_SUNRISE;
                break;
            case 3:
                type = AlarmConfig.TYPE_NAP;
                break;
        }
        notifyTypeSelected( type );
    }

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.back_button ) {
            notifyDismissed();
        }
    }

    /**
     * Rows are identified only by position 0 to 3. getItem and getItemId both return the position,
     * and getView chooses text and icon by the same positions that onItemClick maps to types, so
     * the two switches must change together.
     */
    private class AlarmTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 4;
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
            // Inflate view if necessary
            if (convertView == null) {
                // Inflating with no parent means the root layout attributes of alarm_type_item are
                // not applied and the list supplies default layout params.
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.alarm_type_item, null);
            }

            TextView name = (TextView) convertView.findViewById( R.id.alarm_type_name );
            TextView summary = (TextView) convertView.findViewById( R.id.alarm_type_summary );
            ImageView iconView = (ImageView) convertView.findViewById( R.id.alarm_type_icon );

            summary.setMaxLines(10);

            switch( position ) {
                case 0:
                    name.setText( getString(R.string.alarm_type_time_name) );
                    summary.setText( getString(R.string.alarm_type_time_summary) );
                    iconView.setImageResource( R.drawable.ic_addalarm_time );
                    break;
                case 1:
                    name.setText( getString(R.string.alarm_type_cycle_name) );
                    summary.setText( getString(R.string.alarm_type_cycle_summary) );
                    iconView.setImageResource( R.drawable.ic_addalarm_cycle );
                    break;
                case 2:
                    name.setText( getString(R.string.alarm_type_sunrise_name) );
                    summary.setText( getString(R.string.alarm_type_sunrise_summary) );
                    iconView.setImageResource( R.drawable.ic_addalarm_sunrise );
                    break;
                case 3:
                    name.setText( getString(R.string.alarm_type_nap_name) );
                    summary.setText( getString(R.string.alarm_type_nap_summary) );
                    iconView.setImageResource( R.drawable.ic_addalarm_nap );
                    break;
            }

            return convertView;
        }
    }
}
