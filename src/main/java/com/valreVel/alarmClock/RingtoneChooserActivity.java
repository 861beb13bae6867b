/*
 * Lets the user choose where an alarm's ringtone comes from and returns the choice to the caller
 * as a result intent with "RingtoneType", "RingtoneName" and, for picked items, a data URI.
 * onCreate shows a chooser fragment, which reports the choice through onRingtoneTypeSelected. That
 * method either launches a picker under its own request code or, for a random song, returns
 * straight away. onActivityResult turns each picker's reply into the same result shape and
 * finishes. When a picker cannot be launched, or no media player package is found for a random
 * song, a dialog offers the player's store page, and every way out of that dialog finishes the
 * activity.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;

import com.valreVel.dialog.AlertDialogFragment;

public class RingtoneChooserActivity extends BaseActivity implements
        AlarmDialogListeners.OnRingtoneTypeListener {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_activity);

        // Only on first creation. After re-creation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {

            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = fm
                    .findFragmentByTag("RingtoneChooser");
            // Casting a null reference is allowed in Java, so the null check after the cast still
            // covers a missing fragment.
            RingtoneChooserFragment chooserFrag = (RingtoneChooserFragment) frag;
            // An existing fragment is reused only when it was built for the same alarm id;
            // otherwise a new one is made and given config.
            if (frag == null || chooserFrag.getArgumentId() != getAlarmId()) {
                frag = createFragment(
                        "RingtoneChooser", getAlarmId(), false);
                ((BaseDTFragment) frag).setConfig(config);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.dialog_frag, frag, "RingtoneChooser");
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled or failed picker passes its result code through to this activity's caller
        // and finishes.
        if (resultCode != RESULT_OK) {
            setResult(resultCode);
            finish();
        }
        // Request codes 1003, 1001 and 1002 match the codes used in onRingtoneTypeSelected, so
        // each branch knows which picker replied.
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // The system-sound screen supplies the display name under "RingtoneName", while
                // the song and playlist pickers are read through MediaStore.EXTRA_MEDIA_TITLE.
                String ringtoneName = intent.getStringExtra("RingtoneName");
                Intent data = new Intent();
                data.setData(intent.getData());
                data.putExtra("RingtoneType", AlarmConfig.RINGTONE_SYSTEM_SOUNDS);
                data.putExtra("RingtoneName", ringtoneName);
                setResult(RESULT_OK, data);
                Log.d("RingtoneChooserActivity", "'''''''\tGOT\t'''''''''''");
                Log.d("RingtoneChooserActivity", " ALARM RINGTONE TYPE: 1000");
                Log.d("RingtoneChooserActivity", " ALARM RINGTONE URI: " + intent.getData());
                Log.d("RingtoneChooserActivity", "'''''''''''''''''''''''");
                finish();
            } else
                setResult(resultCode);
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Intent data = new Intent();
                data.setData(intent.getData());
                data.putExtra("RingtoneType", AlarmConfig.RINGTONE_SONGS);
                data.putExtra("RingtoneName", intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE));
                setResult(RESULT_OK, data);
                Log.d("RingtoneChooserActivity", "'''''''\tGOT\t'''''''''''");
                Log.d("RingtoneChooserActivity", " ALARM RINGTONE TYPE: 1001");
                Log.d("RingtoneChooserActivity", " ALARM RINGTONE URI: " + intent.getData());
                Log.d("RingtoneChooserActivity", "'''''''''''''''''''''''");
                finish();
            } else
                setResult(resultCode);
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                Intent data = new Intent();
                data.setData(intent.getData());
                data.putExtra("RingtoneType", AlarmConfig.RINGTONE_PLAYLISTS);
                data.putExtra("RingtoneName", intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE));
                setResult(RESULT_OK, data);
                Log.d("RingtoneChooserActivity", "'''''''\tGOT\t'''''''''''");
                Log.d("RingtoneChooserActivity", " ALARM RINGTONE TYPE: 1002");
                Log.d("RingtoneChooserActivity", " ALARM RINGTONE URI: " + intent.getData());
                Log.d("RingtoneChooserActivity", "'''''''''''''''''''''''");
                finish();
            } else
                setResult(resultCode);
        }


    }

    @Override
    public void onRingtoneTypeSelected(Fragment sender, int ringtoneType) {
        Context context = getApplicationContext();
        // Type 1000 opens the system-sound screen under request code 1003. Types other than
        // 1000, 1001, 1002 and 1004 do nothing.
        switch (ringtoneType) {
            case AlarmConfig.RINGTONE_SYSTEM_SOUNDS:
                startForResultByConfig(this, SystemSoundActivity.class, config, 1003);
                break;
            case AlarmConfig.RINGTONE_SONGS: {
                Intent songPickIntent = new Intent(Intent.ACTION_PICK);
                // Asks any app that handles this MIME type to return one song item.
                songPickIntent
                        .setType("vnd.android.cursor.item/vnd.valreVel.song");
                // Requests items stored on the device only.
                songPickIntent.putExtra(
                        Intent.EXTRA_LOCAL_ONLY, true);
                // Starting an intent no app handles throws, for example ActivityNotFoundException,
                // so the failure falls back to the install dialog.
                try {
                    startActivityForResult(songPickIntent,
                            1001);
                } catch (Exception e) {
                    Log.e("RingtoneChooserActivity",
                            "could not launch song picker", e);
                    showInstallPlayerDialog();
                }
            }
            break;
            case AlarmConfig.RINGTONE_PLAYLISTS: {
                Intent playlistPickIntent = new Intent(Intent.ACTION_PICK);
                playlistPickIntent
                        .setType("vnd.android.cursor.dir/vnd.valreVel.playlist.members");
                try {
                    startActivityForResult(playlistPickIntent,
                            1002);
                } catch (Exception e) {
                    Log.e("RingtoneChooserActivity",
                            "could not launch playlist picker", e);
                    showInstallPlayerDialog();
                }
            }
            break;
            case AlarmConfig.RINGTONE_RANDOM_SONG:
                // A random song needs no picker, so the result is returned at once without a data
                // URI, but only when a media player package is found.
                if (AlarmUtils.getMediaPlayerPackage(context) != null) {
                    Intent data = new Intent();
                    data.putExtra("RingtoneType", AlarmConfig.RINGTONE_RANDOM_SONG);
                    data.putExtra("RingtoneName", getString(R.string.random_song));
                    setResult(RESULT_OK, data);
                    finish();
                } else
                    showInstallPlayerDialog();

                break;
        }
    }

    @Override
    public void onRingtoneTypeCancelled(Fragment sender) {
        finish();
    }

    private void showInstallPlayerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // The chained setters configure the dialog before it is shown under the
        // "InstallPlayerDialog" tag.
        AlertDialogFragment install = new InstallPlayerDialog();
        install.setType(0)
                .setTitleId(R.string.player_required_title)
                .setMessageId(R.string.player_required_message)
                .setPositiveButtonId(R.string.get_it)
                .setNegativeButtonId(R.string.cancel);
        install.show(fm,
                "InstallPlayerDialog");
    }

    /**
     * Each outcome of this dialog finishes the hosting chooser, so no result intent is set by it.
     */
    public static class InstallPlayerDialog extends AlertDialogFragment {

        @Override
        protected void notifyPositive() {
            Activity activity = getActivity();
            try {
                Intent
                        intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store details page for the player package.
                intent.setData(Uri.parse(String.format("market://details?id=%s",
                        "com.valreVel.androidPlayer")));
                // FLAG_ACTIVITY_NEW_TASK opens the store in its own task, apart from this chooser.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("RingtoneChooserActivity", "error launching market", e);
            }
            // Reached even if the store could not be launched, so the chooser closes either way.
            activity.finish();


        }

        @Override
        protected void notifyNegative() {
            getActivity().finish();
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The activity may already be detached when the dialog is dismissed, so it is checked
            // before finishing.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
