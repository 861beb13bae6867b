/*
 * Shows a share screen over a half-dimmed window and hosts a retained ShareFragment under the tag
 * "SHARE". The item to share arrives as a serializable intent extra, and if it carries no config
 * one is built from three enabled flags in the default shared preferences. Start, completion and
 * back-press events hand the activity's Handler to the fragment found by that tag. Completion also
 * writes the chosen flags back to preferences, so the next default config starts from the last
 * share's choices.
 */
package com.valreVel.app.share;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.alarmClock.R;

import java.io.Serializable;

public class ShareActivity extends FragmentActivity implements ShareListener {
    ShareItem shareItem;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dims whatever is behind this activity at half strength, set through dimAmount 0.5 below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.empty_frag);

        // Without this extra shareItem stays null, and the fragment is given null.
        if (getIntent().hasExtra("ExtraShareItem")) {
            shareItem = (ShareItem) getIntent().getSerializableExtra("ExtraShareItem");
            // An item that arrives without its own config gets one read from saved preferences.
            if (shareItem.mConfig == null) {
                shareItem.mConfig = createDefaultConfig();
            }
        }

        // Only on first creation; after a recreation the fragment manager restores the fragment
        // tagged "SHARE", so adding a new one would stack a second copy.
        if(savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            ShareFragment frag = new ShareFragment();
            frag.setShareItem(shareItem);
            // The retained fragment outlives the activity, so the handler it holds must be
            // replaced by the new activity through updateShareFragment.
            frag.setRetainInstance(true);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, frag, "SHARE");
            ft.commit();
        }
    }

    @Override
    public void onBackPressed () {
        updateShareFragment();
        super.onBackPressed();
    }

    /**
     * Each flag is its own edit committed synchronously, under the same keys createDefaultConfig
     * reads.
     */
    private void saveConfig(final ShareConfig shareConfig) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        shPref.edit().putBoolean("keyFacebookEnabled", shareConfig.mFacebook).commit();
        shPref.edit().putBoolean("keyTwitterEnabled", shareConfig.mTwitter).commit();
        shPref.edit().putBoolean("keyGPlusEnabled", shareConfig.mGooglePlus).commit();
    }

    /**
     * Keys never written read as false, so on first use all three services start disabled.
     */
    private ShareConfig createDefaultConfig() {
        ShareConfig shareConfig = new ShareConfig();
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        shareConfig.mFacebook = shPref.getBoolean("keyFacebookEnabled", false);
        shareConfig.mTwitter = shPref.getBoolean("keyTwitterEnabled", false);
        shareConfig.mGooglePlus = shPref.getBoolean("keyGPlusEnabled", false);
        return shareConfig;
    }

    @Override
    public void onShareComplete(final Fragment fragment, final ShareItem result, final ShareConfig shareConfig) {
        // Flags are saved before the handler refresh, so they persist even if no fragment is
        // found.
        saveConfig(shareConfig);
        updateShareFragment();
    }

    /**
     * Config changes are not stored here; only onShareComplete persists them.
     */
    @Override
    public void onConfigChanged(final ShareConfig shareConfig) {
    }

    @Override
    public void onShareStarted(final Fragment fragment, final ShareItem shareItem) {
        updateShareFragment();
    }

    // Hands the activity's handler to the retained share fragment, if present.
    private void updateShareFragment() {
        ShareFragment shareFrag = (ShareFragment)
                getSupportFragmentManager().findFragmentByTag("SHARE");
        if (shareFrag != null) {
            shareFrag.setHandler(handler);
        }
    }

    public static class ShareConfig implements Serializable {
        private static final long serialVersionUID = -4872631405925814325L;
        public boolean mTwitter = false;
        public boolean mFacebook = false;
        public boolean mGooglePlus = false;
    }

    /**
     * Serializable so that it, along with its nested ShareConfig, can travel as the intent extra
     * read in onCreate.
     */
    public static class ShareItem implements Serializable {
        private static final long serialVersionUID = 6423538481288775135L;
        public ArtKind mKind;
        public String mName;
        public String mArtistName;
        public String mTrackName;
        public ShareConfig mConfig;
    }
}
