/*
 * Shows a ringing alarm above the lock screen, plays its ringtone through a bound player service,
 * and lets the user snooze or dismiss it. onCreate checks the alarm id in the launching intent,
 * installs the clock fragment, binds the service and registers a local kill receiver. When the
 * service connects, onServiceConnected starts playback of config. Snoozing (button, volume-down or
 * mute key, or the screen turning off within the first five minutes) and dismissing (sliding the
 * layout out) both stop the player if it is connected and finish. onDestroy undoes the
 * registrations, the pending timeout and the binding.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valreVel.widget.DTSlideDownLayout;

public class RingingScreenActivity extends BaseActivity implements ServiceConnection, View.OnClickListener, DTSlideDownLayout.OnSlideListener {


    /**
     * Broadcasts locally a kill request carrying an alarm id; each open ringing screen whose own
     * id differs from it finishes itself.
     */
    public static void sendKillBroadcast(Context context, long id) {
        Intent i = new Intent("com.valreVel.alarmClock.RingingScreeen.kill");
        i.putExtra("AlarmId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

    }


    public static Intent createAlarmIntent(Context context, long id) {
        return buildAlarmIntent(context ,id, true);
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when the caller is not an activity, such as a receiver or
     * service context.
     */
    public static Intent buildAlarmIntent(Context context, long id,
                                          boolean newTask) {
        Intent i = new Intent(context, RingingScreenActivity.class);
        i.putExtra("AlarmId", id);
        if (newTask)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * The kill is sent with the new id, so a screen already showing this alarm stays. For example,
     * with a screen open for alarm 5, startRinging(context, 7) finishes that screen and starts one
     * for 7.
     */
    public static void startRinging(Context context, long id) {

        // stop ringing alarms just in case.
        sendKillBroadcast(context, id);
        context.startActivity(RingingScreenActivity.createAlarmIntent(context,
                id));

    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
     * killReceiver.
     */
    private void registerKillReceiver() {
        // register kill receiver
        IntentFilter filter = new IntentFilter("com.valreVel.alarmClock.RingingScreeen.kill");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(killReceiver, filter);
    }

    @Override
    protected boolean shouldShowRinging() {
        return false;
    }

    private Handler handler = new Handler();
    /**
     * Tracks the screen-off registration so it is neither registered twice across resumes nor
     * unregistered twice, which would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onResume() {
        super.onResume();

        setupSnoozeControls();

        // keep screen on for 5 minutes
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!receiverRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, filter);
            receiverRegistered = true;
        }

        // Dropping any pending timeout first restarts the window on each resume instead of
        // stacking timeouts. The delay is 1000 * 60 * 5 = 300000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // After the timeout, turning the screen off no longer snoozes the alarm.
                if (receiverRegistered) {
                    unregisterReceiver(screenOffReceiver);
                    receiverRegistered = false;
                }
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }, 1000 * 60 * 5);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {

        // Mirrors the registrations made in onCreate and onResume so nothing stays registered once
        // this screen is gone.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(killReceiver);
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            unregisterReceiver(screenOffReceiver);
            receiverRegistered = false;
        }
        RingtoneServiceUtils.unbindRingtoneService(this);
        super.onDestroy();
    }

    /**
     * Finishes this screen when a kill broadcast's "AlarmId" differs from the id in this screen's
     * intent. A missing extra reads as -1 on either side, so two missing ids count as equal.
     */
    public class AlarmMismatchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Don't want to finish this RingingScreen activity
            // if it's for this alarm
            if (intent.getLongExtra("AlarmId", -1) != getIntent().getLongExtra(AlarmStore.ALARM_ID_KEY, -1))
                finish();
        }
    }

    AlarmMismatchReceiver killReceiver = new AlarmMismatchReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();

        // Set before super.onCreate so the window can appear above the keyguard.
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ringing_activity);
        Intent intent = getIntent();
        long alarmId = intent.getLongExtra(AlarmStore.ALARM_ID_KEY, -1);
        // A missing id reads as -1, so a screen started without an alarm id closes at once.
        if (alarmId < 0) {
            finish();
            return;
        }
        int theme = AlarmPrefs.getClockTheme(getApplicationContext());
        // On a fresh start the fragment is created here. On re-creation the fragment manager
        // restores it under the "RingingScreen" tag, so only the theme and gear setting are
        // applied again.
        if (savedInstanceState == null) {
            ClockViewFragment fragment = ClockViewFragment
                    .newInstance(alarmId);
            fragment.onSelected(theme);
            fragment.setShowGears(false);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.ringing_frag, fragment, "RingingScreen");
            transaction.commit();
        } else {
            ClockViewFragment fragment = (ClockViewFragment) getSupportFragmentManager()
                    .findFragmentByTag("RingingScreen");
            fragment.onSelected(theme);
            fragment.setShowGears(false);
        }

        // drop vertical margins for theme 0
        if (theme == 0) {
            View ringingFrag = findViewById(R.id.ringing_frag);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ringingFrag
                    .getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = 0;
            ringingFrag.setLayoutParams(params);
        }
        bindPlayerService();
        registerKillReceiver();
        handler = new Handler();
    }

    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                snoozeAlarm();
            }
        }
    };

    /**
     * Runs from onResume, so the label follows the current snooze preference. A duration of 600000
     * ms gives 10, and the plural resource picks the word form for that count.
     */
    private void setupSnoozeControls() {
        DTSlideDownLayout slider = (DTSlideDownLayout) findViewById(R.id.dismiss_slider_layout);
        slider.setListener(this);
        View snooze = findViewById(R.id.snooze_btn);
        snooze.setOnClickListener(this);
        TextView label = (TextView) findViewById(R.id.snooze_label);
        int snoozeTime = Math
                .round(AlarmPrefs.getSnoozeDuration(getApplicationContext()) / 60 / 1000);
        String minutesStr = getResources().getQuantityString(
                R.plurals.minutes, snoozeTime);
        label.setText(getResources().getString(R.string.ringing_snooze,
                snoozeTime + " " + minutesStr));
    }

    private void bindPlayerService() {
        // Bind to the media service; onDestroy unbinds this screen's own connection
        RingtoneServiceUtils.bindRingtoneService(this, this);
    }

    /**
     * Stays null until the service connects and again after it disconnects, which is why snooze
     * and dismiss check it before calling stopAlarm.
     */
    RingtonePlayerService playerService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("RingingScreenActivity", "Setting mService");
        playerService = ((RingtonePlayerService.LocalBinder) service)
                .getService();
        // Playback starts only if the service is not already playing this config, so a re-created
        // screen does not restart the ringtone. A screen snoozed or dismissed before the service
        // connected stops the alarm now instead.
        if (isFinishing()) {
            playerService.stopAlarm();
        } else if (!playerService.isPlayingAlarm(config)) {
            Log.d("RingingScreenActivity", "'''''''''''''''''''''''");
            Log.d("RingingScreenActivity", " ALARM RINGTONE TYPE: " + config.mType);
            Log.d("RingingScreenActivity", " ALARM RINGTONE URI: " + config.mRingtoneUri);
            Log.d("RingingScreenActivity", " ALARM ID: " + config.mId);
            Log.d("RingingScreenActivity", "'''''''''''''''''''''''");
            playerService.play(config);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playerService = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.snooze_btn:
                snoozeAlarm();
                break;
        }
    }

    /**
     * Nap and sleep-cycle alarms are removed from the store when dismissed. Other types keep their
     * alarm and only have their snooze cleared.
     */
    private void dismissAlarm() {
        if (playerService != null)
            playerService.stopAlarm();
        AlarmNotifications.cancelAlarmRingingNotification(getApplicationContext(), config.mId);
        if (config.mType != AlarmConfig.TYPE_NAP && config.mType != AlarmConfig.TYPE_SLEEP_CYCLE) {
            AlarmStore.dismissSnooze(getApplicationContext(), config.mId);
        } else {
            AlarmStore.deleteAlarm(getApplicationContext(), config);
        }
        finish();
    }

    /**
     * The snooze is stored before playback stops and the screen finishes.
     */
    private void snoozeAlarm() {
        AlarmStore.snoozeAlarm(getApplicationContext(), config);
        if (playerService != null)
            playerService.stopAlarm();
        AlarmNotifications.showAlarmRingingNotification(getApplicationContext(), config.mId,
                1);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean snoozed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                snoozeAlarm();
                snoozed = true;
                break;
        }
        return snoozed;
    }

    @Override
    public void onSlideOut(View sender) {
        dismissAlarm();

    }

    @Override
    public void onSlideBack(View sender) {
        // do nothing
    }
}
