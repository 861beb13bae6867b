/*
 * Refreshes the sunrise alarm from a new location fix, trying sources in turn. onReceive asks the
 * network provider for updates and arms a 20-second timer. If no fix arrives by then, network
 * listening stops, GPS is requested and a 60-second timer is armed; if that also fires, GPS
 * listening stops and the last cached network or GPS location is used. Whichever listener gets a
 * fix first cancels its pending timer, recomputes the sunrise alarm through AlarmStore and
 * reschedules the next alarm. The two static listeners share state through their context and
 * handler fields, where null means inactive.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class OnSunriseUpdateReceiver extends BroadcastReceiver {
    static LocationUpdateListener gpsListener = new LocationUpdateListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("OnSunriseUpdateReceiver", " ****************** ");
            Log.d("OnSunriseUpdateReceiver", " GPS Provider disabled");
            Log.d("OnSunriseUpdateReceiver", " ****************** ");
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            // A null context or handler means stopListening already ran, so a late fix is dropped
            // rather than applied a second time.
            if(context == null || handler == null) {
                Log.d("OnSunriseUpdateReceiver", "onLocationChanged but no longer active");
                return;
            }
            if (newLocation != null) {
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                Log.d("OnSunriseUpdateReceiver", " Got GPS Location: " + newLocation.getLongitude() + "//" + newLocation.getLatitude());
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                // Cancelling this stage's timer before updating keeps the next fallback from
                // firing after a fix was found.
                handler.removeCallbacksAndMessages(null);
                updateSunriseAlarm(context, newLocation);
                stopListening();
            }
        }
    };

    static LocationUpdateListener networkListener = new LocationUpdateListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("OnSunriseUpdateReceiver", " ****************** ");
            Log.d("OnSunriseUpdateReceiver", " Network Provider disabled");
            Log.d("OnSunriseUpdateReceiver", " ****************** ");
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            if(context == null || handler == null) {
                Log.d("OnSunriseUpdateReceiver", "onLocationChanged but no longer active");
                return;
            }
            if (newLocation != null) {
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                Log.d("OnSunriseUpdateReceiver", " Got Network Location: " + newLocation.getLongitude() + "//" + newLocation.getLatitude());
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                handler.removeCallbacksAndMessages(null);
                updateSunriseAlarm(context, newLocation);
                stopListening();
            }
        }

    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OnSunriseUpdateReceiver", "++++++ UPDATING SUNRISE +++++++");

        // Context is set before requesting updates and the handler just after the timer is armed.
        // Since updates arrive on this thread's looper, no fix can be handled before both are set.
        // A new broadcast overwrites both fields.
        networkListener.setContext(context);
        Handler fallback = scheduleGpsFallback(context, networkListener);
        networkListener.setHandler(fallback);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A zero minimum time and distance accept every update; the first usable fix ends
        // listening.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, networkListener);

        // Reschedule the next sunrise update
        AlarmStore.scheduleSunriseUpdate(context);
    }

    /**
     * Arms a one-shot 20000 ms timer on a new Handler tied to the calling thread and returns it
     * for the listener to cancel. When it fires, it stops the given listener and starts the GPS
     * stage. An IllegalArgumentException from the GPS request is only printed, leaving the cache
     * timer armed.
     */
    private Handler scheduleGpsFallback(final Context context, final LocationUpdateListener listener) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                Log.d("OnSunriseUpdateReceiver", " Running GPS fallback");
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                listener.stopListening();
                gpsListener.setContext(context);
                Handler fallback = scheduleCacheFallback(context, gpsListener);
                gpsListener.setHandler(fallback);
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, gpsListener);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }, 20 * 1000);
        return handler;
    }

    /**
     * Last stage: 60000 ms after GPS starts, it stops the GPS listener and uses the last known
     * location, preferring network over GPS. If neither provider has one, nothing is updated.
     */
    private Handler scheduleCacheFallback(final Context context, final LocationUpdateListener listener) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                Log.d("OnSunriseUpdateReceiver", " Running Cache fallback");
                Log.d("OnSunriseUpdateReceiver", " ****************** ");
                listener.stopListening();
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(lastKnownLocation == null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if(lastKnownLocation != null) {
                    updateSunriseAlarm(context, lastKnownLocation);
                }
            }
        }, 60 * 1000);
        return handler;

    }

    /**
     * Static so the static listeners can call it. A null result from computeSunriseAlarm is only
     * logged; on success the next alarm is rescheduled so the recomputed time is used.
     */
    private static void updateSunriseAlarm(Context context, Location location) {
        AlarmConfig newSunriseAlarm = AlarmStore.computeSunriseAlarm(context, location);
        if (newSunriseAlarm != null) {
            Log.d("OnSunriseUpdateReceiver", "updatedSunriseAlarm " + newSunriseAlarm.mId + " // " + newSunriseAlarm.mHour + " // " + newSunriseAlarm.mMin);
            AlarmStore.scheduleNextAlarm(context, true);
        } else {
            Log.d("OnSunriseUpdateReceiver", " --> FAILED");
        }
    }

    /**
     * Base for both listeners, holding the context and handler they need between callbacks.
     * stopListening removes this listener from the location manager only while a context is set,
     * then clears both fields, so later callbacks see an inactive listener.
     */
    private static abstract class LocationUpdateListener implements LocationListener {
        protected Context context;
        protected Handler handler;

        public void setContext(Context context) {
            this.context = context;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public void stopListening() {
            if(context != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
                context = null;
            }
            handler = null;
        }
    }

}
