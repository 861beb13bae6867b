/*
 * Hosts the general settings list and carries out what its rows ask for. The "GeneralSettings"
 * fragment is added on a fresh start, and its clicks reach onSettingClicked. That method either
 * launches the ringtone chooser with request code 1000 or opens single-choice dialogs for snooze
 * and fade-in duration, while onSnoozeChosen and onFadeInChosen store a picked index. Each of
 * these writes the choice to AlarmPrefs and then invalidates the fragment's list adapter so the
 * rows redraw. Deleting all alarms, going back and opening a market search link are handled
 * through the same listener.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.valreVel.dialog.AlertDialogFragment;

/**
 * Activity for setting the default ringtone, snooze, fade in, volume buttons behaviour, etc.
 */
public class GeneralSettingsActivity extends BaseActivity implements
        AlarmDialogListeners.OnSettingsListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity);

        // A restored instance gets its fragment back from the fragment manager, so creating and
        // adding one only on a fresh start avoids a second copy under the same tag.
        if (savedInstanceState == null) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            GeneralSettingsFragment settingsFragment =
                    (GeneralSettingsFragment) createFragment(
                            "GeneralSettings",
                            getAlarmId());

            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frag, settingsFragment,
                    "GeneralSettings");
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Called upon the return of Ringtone Picker
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code passed to startForResultById for the ringtone picker in
        // onSettingClicked.
        if (requestCode == 1000) {
            // Any other result, such as a cancelled picker, leaves the stored ringtone and the
            // list untouched.
            if (resultCode == RESULT_OK) {
                // A missing type counts as RINGTONE_SYSTEM_SOUNDS. A RINGTONE_PLAYLISTS result with no
                // name gets the localized playlist label.
                int ringtoneType =
                        data.getIntExtra("RingtoneType",
                                AlarmConfig.RINGTONE_SYSTEM_SOUNDS);
                String ringtoneName = data.getStringExtra(
                        "RingtoneName");

                //if playlist, use "Playlist" as name
                if (ringtoneType == AlarmConfig.RINGTONE_PLAYLISTS &&
                        (ringtoneName == null || ringtoneName.equals(""))) {
                    ringtoneName = getString(R.string.playlist);
                }

                Uri uri = data.getData();
                // The list is refreshed after saving so the ringtone row shows the new choice.
                saveRingtone(ringtoneType, uri, ringtoneName);
                refreshSettingsList();
            }
        }
    }

    @Override
    public void onSettingClicked(android.support.v4.app.Fragment f, String tag) {
        // Tags are compared constant-first, so a null tag matches no branch and nothing happens.
        if ("keyDefaultRingtoneUri".equals(tag)) {
            // launch ringtone picker activity
            startForResultById(this, RingtoneChooserActivity.class, -1L, 1000);

        } else if ("keyDefaultSnoozeDuration".equals(tag)) {
            // show dialog
            long snoozeDuration = AlarmPrefs.getSnoozeDuration(getApplicationContext());
            String[] snoozeLabels = AlarmUtils.getSnoozeLabels(getApplicationContext());
            int snoozeIndex = AlarmUtils.getSnoozeIndex(getApplicationContext(), snoozeDuration);

            // The dialog preselects the row matching the stored duration, and its choice is
            // delivered to the target fragment f rather than to this activity.
            AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(f);
            alertFragment
                    .setType(0)
                    .setTitle(getString(R.string.snooze_duration))
                    .setNegativeButton(getString(R.string.cancel))
                    .setTargetFragment(f, 0);
            alertFragment.setCancelable(true);
            alertFragment.setSingleChoiceItems(snoozeLabels, snoozeIndex);
            alertFragment.show(getSupportFragmentManager(), "SnoozeDurationDialog");

        } else if ("keyFadeInDuration".equals(tag)) {
            // show dialog
            long fadeInDuration = AlarmPrefs.getFadeInDuration(getApplicationContext());
            String[] fadeInLabels = AlarmUtils.getFadeInLabels(getApplicationContext());
            int fadeInIndex = AlarmUtils.getFadeInIndex(getApplicationContext(), fadeInDuration);

            AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(f);
            alertFragment
                    .setType(0)
                    .setTitle(getString(R.string.fade_in_duration))
                    .setNegativeButton(getString(R.string.cancel))
                    .setTargetFragment(f, 0);
            alertFragment.setCancelable(true);
            alertFragment.setSingleChoiceItems(fadeInLabels, fadeInIndex);
            alertFragment.show(getSupportFragmentManager(), "FadeInDurationDialog");
        } else if ("keyShowNotification".equals(tag)) {
            //do nothing
        }
    }

    @Override
    public void onBackClicked(android.support.v4.app.Fragment f) {
        finish();
    }

    @Override
    public void onDeleteAllConfirmed(android.support.v4.app.Fragment fragment) {
        // delete all alarms
        Context c = getApplicationContext();
        // deleteAllAlarms returns how many alarms were removed, and rescheduling straight after
        // keeps the pending trigger in step with the emptied store. The toast appears only for a
        // positive count, whose plural form is chosen and filled with that number, e.g. 3.
        int alarmCount = AlarmStore.deleteAllAlarms(c);
        AlarmStore.scheduleNextAlarm(c, true);

        if (alarmCount > 0) {
            Resources r = getResources();
            String alarmsDeletedText =
                    String.format(r.getQuantityString(R.plurals.n_alarms_deleted, alarmCount),
                            alarmCount);
            Toast.makeText(this, alarmsDeletedText, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A null URI is stored as a null string. Returns what AlarmPrefs.setRingtone reports, which
     * callers here ignore.
     */
    private boolean saveRingtone(int ringtoneType, Uri uri, String ringtoneName) {
        String uriStr = null;
        if (uri != null) {
            uriStr = uri.toString();
        }
        Context c = getApplicationContext();
        return AlarmPrefs.setRingtone(c, ringtoneType, uriStr, ringtoneName);
    }

    @Override
    public void onSnoozeChosen(android.support.v4.app.Fragment fragment, int which) {
        int[] snoozeDurationOptions = getResources().getIntArray(R.array.snooze_durations);

        // Indexes outside the array are logged and ignored. Each value is multiplied by 60000 in
        // int arithmetic before widening to long, so 10 is stored as 600000.
        if (which >= 0 && which < snoozeDurationOptions.length) {
            long durMS = snoozeDurationOptions[which] * 60 * 1000;
            AlarmPrefs.setSnoozeDuration(getApplicationContext(), durMS);
            refreshSettingsList();

        } else {
            Log.e("GeneralSettingsActivity", "Snooze option selected is out of the possible options.");
        }
    }

    @Override
    public void onFadeInChosen(android.support.v4.app.Fragment f, int which) {
        int[] fadeInDurationOptions = getResources().getIntArray(R.array.fade_in_durations_secs);
        // Each value is multiplied by 1000 before storing, so 15 is stored as 15000.
        long fadeInDurMS = fadeInDurationOptions[which] * 1000;
        AlarmPrefs.setFadeInDuration(getApplicationContext(), fadeInDurMS);
        refreshSettingsList();
    }

    @Override
    public void onMadeWithLoveClicked(android.support.v4.app.Fragment f) {
        // A failure to open the link, such as no app handling ACTION_VIEW for it, is caught and
        // printed so the click never crashes the screen.
        try {
            String marketUri = "market://search?q=pub:Example+Publisher+%E2%84%A2&referrer=utm_source%3DalarmClock%26utm_medium%3Dapp%26utm_campaign%3DalarmClock";
            Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(marketUri));
                    startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSettingsList() {
        GeneralSettingsFragment generalSettingsFragment =
                (GeneralSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                        "GeneralSettings");

        // Relies on the fragment added in onCreate under the same tag; invalidating its adapter
        // makes the list rebuild every row.
        BaseAdapter adapter = (BaseAdapter) generalSettingsFragment.getListAdapter();
        adapter.notifyDataSetInvalidated();
    }
}
