/*
 * Application subclass that, on creation, prepares storage directories and fonts, forwards
 * activity lifecycle events to its own handler methods, and records the device API level. The
 * handlers share static state: a count of created but not yet destroyed activities, the currently
 * resumed activity and its class, and the time of the last resume. A change of locale language
 * resets FontFactory. A stored API level that differs from the running one triggers the
 * onApiLevelChanged hook.
 */
package com.valreVel.dialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.valreVel.font.FontFactory;
import com.valreVel.util.Prefs;
import com.valreVel.util.StorageUtils;

import java.util.Locale;

public class TrackingApplication extends Application {

    /**
     * Only the handlers below change these statics, and on API levels below ICE_CREAM_SANDWICH
     * this class registers no callbacks to drive them.
     */
    private static int activityCount = 0;
    private static Class<? extends Activity> currentActivityClass = null;
    private static android.app.Activity currentActivity = null;
    private static long lastResumeTime = 0;

    /**
     * Set from the default locale in onCreate, so onConfigurationChanged has a language to compare
     * against.
     */
    private String language = null;

    @Override
    public void onCreate() {
        super.onCreate();

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();

        Context context = getApplicationContext();

        StorageUtils.initStorageDirs(context);

        FontFactory.init(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
                    TrackingApplication.this.onActivityCreated(activity, savedInstanceState);
                }

                @Override
                public void onActivityDestroyed(android.app.Activity activity) {
                    TrackingApplication.this.onActivityDestroyed(activity);
                }

                @Override
                public void onActivityPaused(android.app.Activity activity) {
                    TrackingApplication.this.onActivityPaused(activity);
                }

                @Override
                public void onActivityResumed(android.app.Activity activity) {
                    TrackingApplication.this.onActivityResumed(activity);
                }

                // Saving instance state is not forwarded to any handler.
                @Override
                public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
                }

                @Override
                public void onActivityStarted(android.app.Activity activity) {
                    TrackingApplication.this.onActivityStarted(activity);
                }

                @Override
                public void onActivityStopped(android.app.Activity activity) {
                    TrackingApplication.this.onActivityStopped(activity);
                }

            });
        }

        checkApiLevel(context);
    }

    public static long getLastResumeTime() {
        return lastResumeTime;
    }

    public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        activityCount++;
    }

    public void onActivityDestroyed(android.app.Activity activity) {
        activityCount--;
    }

    public void onActivityPaused(android.app.Activity activity) {
        // Clears only when the pausing activity is the recorded one, so a pause arriving after
        // another activity has resumed leaves the newer one in place.
        if (currentActivity == activity)
            currentActivity = null;
    }

    public void onActivityResumed(android.app.Activity activity) {
        currentActivity = activity;
        currentActivityClass = activity.getClass();
        // Wall-clock milliseconds, read through getLastResumeTime.
        lastResumeTime = System.currentTimeMillis();
    }

    public void onActivityStarted(android.app.Activity activity) {

    }

    public void onActivityStopped(android.app.Activity activity) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.locale != null) {
            String newLocale = newConfig.locale.getLanguage();
            // Only the language code counts: en_US to en_GB keeps "en" and resets nothing, while
            // en to de resets FontFactory.
            if (!newLocale.equals(language)) {
                FontFactory.reset();
                language = newLocale;
            }
        }
    }

    private void checkApiLevel(Context context) {
        // With no stored value the default -1 always differs from SDK_INT, so the first launch
        // calls onApiLevelChanged with an old level of -1.
        int apiLevel = Prefs.readInt(context, "ApiLevel", -1);
        if (apiLevel != Build.VERSION.SDK_INT) {
            // The new level is stored before the hook runs, so the hook sees each change once.
            Prefs.putInt(context, "ApiLevel", Build.VERSION.SDK_INT);
            onApiLevelChanged(context, apiLevel, Build.VERSION.SDK_INT);
        }
    }

    /**
     * Empty hook for subclasses, called with the previous and current API levels.
     */
    protected void onApiLevelChanged(Context context, int oldApiLevel, int newApiLevel) {

    }
}
