/*
 * Lets the user pick the kind of alarm to add. On the first page set-up it places an "AlarmType"
 * fragment, and its choice comes back through onAlarmTypeSelected. Time, sleep-cycle and nap types
 * open AlarmConfigActivity. A sunrise alarm is built here from the last cached network or GPS
 * location, saved, and given a scheduled sunrise update. With no location the user is offered the
 * system location settings, and if a sunrise alarm already exists they are offered to edit it
 * instead.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.valreVel.dialog.AlertDialogFragment;
import com.valreVel.util.SunriseCalculator;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Allows the user to select an alarm type to add.
 */
public class AlarmTypeActivity extends BaseVerticalActivity implements
        AlarmDialogListeners.OnAlarmTypeListener, BaseVerticalActivity.DimEnabledProvider {

    /**
     * Its positive button opens the system location settings; any exception from starting that
     * screen is swallowed so the dialog never crashes the app.
     */
    public static class LocationSettingsDialog extends AlertDialogFragment {
        @Override
        protected void notifyPositive() {
            try {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
                //do nothing, but never crash
            }
        }
    }

    /**
     * Its positive button opens AlarmConfigActivity for the stored sunrise alarm's id and type,
     * then finishes the host, which it casts to AlarmTypeActivity.
     */
    public static class EditSunriseDialog extends AlertDialogFragment {
        @Override
        protected void notifyPositive() {
            AlarmTypeActivity activity = (AlarmTypeActivity) getActivity();
            AlarmConfig sunriseAlarm = AlarmStore.getSunriseAlarm(activity.getApplicationContext());
            BaseActivity.startWithAlarmType(activity, AlarmConfigActivity.class, sunriseAlarm.mId, sunriseAlarm.mType);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onTopPageCreated() {
        super.onTopPageCreated();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                // The type fragment is placed only while the back stack is empty; replace swaps
                // out anything already in the top container.
                if (fm.getBackStackEntryCount() == 0) {

            android.support.v4.app.Fragment alarmTypeFragment =
                    createFragment("AlarmType", getAlarmId(), false);

            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(getTopContentId(), alarmTypeFragment, "AlarmType");
            ft.commit();
        }

        updateDimLevel(false);
        updateClockIcon(false);
    }

    @Override
    protected void showClockFragment() {
        super.showClockFragment();
    }

    @Override
    protected void onPageSettled() {
        super.onPageSettled();
    }

    @Override
    public void onAlarmTypeSelected(android.support.v4.app.Fragment alarmTypeFragment, long id, int type) {
        // TYPE_SUNRISE is the type createSunriseConfig assigns. The other listed types open the config
        // screen. Any other value is ignored.
        switch (type) {
            case AlarmConfig.TYPE_TIME:
            case AlarmConfig.TYPE_SLEEP_CYCLE:
            case AlarmConfig.TYPE_NAP:
                startWithAlarmType(this, AlarmConfigActivity.class, id, type);

                break;

            case AlarmConfig.TYPE_SUNRISE:
                addSunriseAlarm();
                break;
        }
    }

    private void showLocationDialog() {
        new LocationSettingsDialog()
                .setType(0)
                .setTitle(getString(R.string.no_location_dlg_title))
                .setMessageId(R.string.no_location_dlg_msg)
                .setPositiveButtonId(R.string.open_settings)
                .setNegativeButtonId(R.string.cancel)
                .show(getSupportFragmentManager(), "CouldNotGetLocationDialog");
    }

    private void showEditSunriseDialog() {
        new EditSunriseDialog()
                .setType(0)
                .setTitle(getString(R.string.edit_sunrise_dlg_title))
                .setMessageId(R.string.edit_sunrise_dlg_msg)
                .setPositiveButtonId(R.string.edit)
                .setNegativeButtonId(R.string.cancel)
                .show(getSupportFragmentManager(), "EditSunriseDialog");
    }

    /**
     * Only one sunrise alarm is kept, so an existing one leads to the edit prompt. A null config
     * means no cached location, so the location prompt is shown instead of saving. The update
     * broadcast goes out in both of those cases, even after finish(), which only requests the
     * activity's end.
     */
    protected void addSunriseAlarm() {
        if (!AlarmStore.hasSunriseAlarm(this)) {
            AlarmConfig newSunriseAlarm = createSunriseConfig();
            if (newSunriseAlarm != null) {
                AlarmStore.saveAlarm(getApplicationContext(), newSunriseAlarm);
                AlarmStore.scheduleSunriseUpdate(getApplicationContext());
                finish();
            } else {
                showLocationDialog();
            }
            sendSunriseUpdate();
        } else {
            showEditSunriseDialog();
        }
    }

    private void sendSunriseUpdate(){
        // setPackage restricts delivery to receivers inside this app.
        Intent i = new Intent("com.valreVel.sunrise.update");
        i.setPackage(getPackageName());
                sendBroadcast(i);
    }

    /**
     * Returns null when neither the network nor the GPS provider has a cached location; no fresh
     * fix is requested. Otherwise the default config is retyped as sunrise, and its hour and
     * minute come from SunriseCalculator for tomorrow in the device's default time zone.
     */
    private AlarmConfig createSunriseConfig() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastKnownLocation == null) {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        AlarmConfig sunriseAlarm = null;
        if (lastKnownLocation != null) {
            sunriseAlarm = AlarmConfigUtils.createDefaultConfig(getApplicationContext());
            sunriseAlarm.mType = AlarmConfig.TYPE_SUNRISE;
            SunriseCalculator calculator = new SunriseCalculator(lastKnownLocation, TimeZone.getDefault().getID());
            Calendar tomorrow = Calendar.getInstance();
            // Adding to DAY_OF_YEAR rolls over month and year, so 31 December becomes 1 January of
            // the next year.
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            double start = calculator.getSunrise(90.8333, tomorrow);
            int hours = SunriseCalculator.getHours(start);
            int minutes = SunriseCalculator.getMinutes(start);
            sunriseAlarm.mHour = hours;
            sunriseAlarm.mMin = minutes;
        }

        return sunriseAlarm;
    }

    /**
     * Cancelling the picker closes the screen without creating an alarm.
     */
    @Override
    public void onAlarmTypeCancelled(android.support.v4.app.Fragment alarmTypeFragment) {
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public boolean isAutoFlipEnabled() {
        return false;
    }
}
