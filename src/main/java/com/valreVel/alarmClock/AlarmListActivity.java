/*
 * Main screen of the alarm clock: a vertical pager whose top page holds the AlarmList fragment.
 * That fragment's callbacks open the type, config and settings screens, or toggle alarms through
 * AlarmStore. onCreate runs first-run setup, builds a license checker when the Play Store package
 * is present, and reschedules alarms once per process. onResume refreshes the list, checks the
 * installation and license, and may start a background task that picks a rating or release-notes
 * dialog. wasPaused, set in onPause and cleared in onResume, keeps that dialog from appearing
 * after a pause.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.valreVel.dialog.AlertDialogFragment;
import com.valreVel.util.StringDecoder;
import com.valreVel.util.AppVersionUtils;
import com.valreVel.util.NetUtils;
import com.valreVel.util.Prefs;
import com.valreVel.util.SystemUtils;
import com.valreVel.util.ActivityUtils;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * The primary activity of the Alarm Clock application.
 * 
 * 
 */
public class AlarmListActivity extends BaseVerticalActivity implements View.OnClickListener, AlarmDialogListeners.OnAlarmListListener, BaseVerticalActivity.DimEnabledProvider {

	/**
	 * Static, so it outlives recreated activities: alarms are rescheduled in onCreate only once
	 * per process.
	 */
	private static boolean sInitialized = false;

	private LicenseChecker licenseChecker;
	private boolean fromPlayStore = false;
	private long lastResumeTime = 0;
	private Handler uiHandler2 = null;
	
	private LicenseCheckerCallback licenseCallback = new LicenseCheckerCallback() {

		@Override
		public void allow(int reason) {
			// Reason 256 records the time of the last successful check, read by dontAllow() below.
			if (reason == 256) {
				long lastThanksTime = System.currentTimeMillis();
				Prefs.putLong(AlarmListActivity.this, (new StringBuilder("LastTillatelseTime")).toString(), lastThanksTime);
			}
		}

		@Override
		public void dontAllow(int reason) {
			if (!isFinishing()) {
				if (reason != 256) {
					long thisMoment = System.currentTimeMillis();
					long lastThanksTime = Prefs.readLong(AlarmListActivity.this, (new StringBuilder("LastTillatelseTime")).toString(), -1);
					// The error appears only when the last allowed check is missing or at least
					// seven days (604800000 ms) old, and the install is over two days (172800000
					// ms) old. A denial five days after the last success shows nothing.
					if ((lastThanksTime == -1) || (thisMoment - lastThanksTime >= 604800000L)) {
						long installTime = SystemUtils.getInstallTime(AlarmListActivity.this);
						if (thisMoment - installTime > 172800000L) {
							// Posted through uiHandler2, which onCreate creates on the main
							// thread, so the dialog is built on that thread whatever thread
							// delivers the callback.
							uiHandler2.post(new Runnable() {
								@Override
								public void run() {
									showPlayError();
								}
							});
						}
					}
				}
			}
		}

		@Override
		public void applicationError(int what) {
		}

	};
	
	/**
	 * The positive button formats the decoded string with the package name and opens it with
	 * ACTION_VIEW. Any failure to start it is ignored, and the host activity finishes either way.
	 */
	public static class MarketDialog extends AlertDialogFragment {

		@Override
    	protected void notifyPositive() {
    		Activity activity = getActivity();
    		if (activity != null) {
                Context context = activity.getApplicationContext();
                try {
                	Intent intent = new Intent("android.intent.action.VIEW");
                	intent.setData(Uri.parse(String.format(StringDecoder.decode("bWFya2V0Oi8vZGV0YWlscz9pZD0lcw=="), context.getPackageName())));
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(intent);
                } catch (Exception ex) {
                }
                activity.finish();
    		}
    	}

	}
	
	/**
	 * Chooses a dialog off the main thread (0 none, 1 rating, 2 release notes) and shows it in
	 * onPostExecute. ratingTask is cleared when the task ends or is cancelled, so startRatingCheck
	 * can start another.
	 */
	private class RatingDialogTask extends AsyncTask<Void, Void, Integer> {
	
		private Context context = null;
		private android.support.v4.app.FragmentManager fragmentManager = null;
		
		public RatingDialogTask(Context context, android.support.v4.app.FragmentManager fragmentManager) {
			super();
			this.context = context;
			this.fragmentManager = fragmentManager;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Integer chosenDialog = null;
			
			long installTime = SystemUtils.getInstallTime(context);
			// For the reference package with tick data, the last tick event replaces the install
			// time as the start of the waiting period.
			if (AlarmUtils.isReferencePackage(context) && AppVersionUtils.hasTicksPerMinute(context)) {
				installTime = AppVersionUtils.getLastTickEvent(context);
			}
			long currentTime = System.currentTimeMillis();
			long duration = currentTime - installTime;
			// Release notes take priority over the rating prompt. The prompt needs the Play Store
			// and more than seven days: an install eight days old gives 691200000 ms, which is
			// above 604800000.
			if (AppVersionUtils.isNewVersion(context)) {
				// app has just been updated, so show release notes
				chosenDialog = 2;
			} else if (fromPlayStore && (duration > 604800000L) && AppVersionUtils.shouldPromptRating(context)) {
				// app has been installed for more than a week, so rate the app
				chosenDialog = 1;
			} else {
				chosenDialog = 0;
			}
			
			return chosenDialog;
		}
		
		@Override
		protected void onPostExecute(Integer chosenDialog) {
			showDialog(chosenDialog);
		}
		
		protected void showDialog(Integer chosenDialog) {
			// Nothing is shown while finishing, after a pause, or without a choice; fragment-state
			// errors are only logged.
			if (!isFinishing() && !wasPaused && (chosenDialog != null)) {
				switch (chosenDialog.intValue()) {
					case 1:
						try {
							AppVersionUtils.showRatingDialog(context, fragmentManager);
						} catch (IllegalStateException e) {
							Log.e("AlarmListActivity", "could not show rating dialog", e);
						} 
						break;
					case 2:
						try {
							AppVersionUtils.showReleaseNotes(context, fragmentManager, R.string.app_name);
						} catch (IllegalStateException e) {
							Log.e("AlarmListActivity", "could not show release notes dialog", e);
						}
						break;
					default:
						break;
				}
			}
			ratingTask = null;
		
		}
		
		@Override
		protected void onCancelled() {
			ratingTask = null;
		}
		
	}
	private RatingDialogTask ratingTask = null;
	
	/**
	 * Messages are ignored; onResume queues one after a pause and onPause clears the queue.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		savedState2 = savedState;
		
		uiHandler2 = new Handler();
		
		Context context = getApplicationContext();

		if (AlarmUtils.isFirstRun(context)) {
			AlarmUtils.setupFirstRun(context);
		}
		
		// Whether the Play Store package is present decides whether the license checker is built
		// and whether the signature, license and rating checks run later.
		fromPlayStore = SystemUtils.isPackageInstalled(getApplicationContext(), "com.android.vending");
		
		if (fromPlayStore) {
			
            // XOR-obfuscated data: the first 20 bytes are the salt, the whole decoded array is the license public key
            byte[] salt0 = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            
            byte[] salt = new byte[20];
            // salt copies the array before the loop rewrites salt0 in place. The salt therefore
            // keeps the first bytes, and only the rewritten array becomes the key string.
            System.arraycopy(salt0, 0, salt, 0, salt.length);
            
            for (int i=0; i < salt0.length; i++) {
                salt0[i] ^= ((i+1)*238) & 0xFF;
            }
            
            String base64EncodedPublicKey = null;
            
            try {
                base64EncodedPublicKey = new String(salt0,"UTF-8");
            } catch (Exception e) {
            }
            
            // ANDROID_ID and the serial number are joined into the device id. Together with the
            // salt and package name, it keys the policy's stored license data.
            String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + SystemUtils.getSerialNumber(this);
            licenseChecker = new LicenseChecker(
            		this, 
            		new com.google.android.vending.licensing.ServerManagedPolicy(
            				this, 
            				new AESObfuscator(
            						salt, 
            						getPackageName(), 
            						deviceID
            				)
            		), 
            		base64EncodedPublicKey
            );
			
		}
		
		// The notification flag is false while an alarm is ringing.
		if (!sInitialized) {
			// on startup, make sure all alarms get re-scheduled
			AlarmStore.scheduleNextAlarm(context, !RingtonePlayerService.alarmPlaying);
			sInitialized = true;
		}
	} 

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only the reference package adopts the new intent; elsewhere, getIntent in onResume keeps
		// returning the launch intent.
		if (AlarmUtils.isReferencePackage(this)) {
			setIntent(intent);
		}
	} 

	@Override
	public void onResume() {
		// The previous resume time is read before this activity's field is stamped; this local
		// variable shadows that field.
		long lastResumeTime = AlarmClockApplication.getLastResumeTime();
		AlarmListActivity.this.lastResumeTime = System.currentTimeMillis();
		super.onResume();

		Intent resumeIntent = getIntent();
		Context context = getApplicationContext();
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

		updateNextAlarm();
		refreshAlarmList();
		
		if (wasPaused) {
			messageHandler.sendEmptyMessageDelayed(0, 1L);
		}
		wasPaused = false;
		
		if (fromPlayStore) {
			long currentTime = System.currentTimeMillis();
			long timeElapsed = currentTime - SystemUtils.getInstallTime(this);
			// Once the install is two days old, an unverified signature on a non-debuggable build
			// shows the error and returns before the license and rating checks.
			if ((timeElapsed > 172800000L) && !AppVersionUtils.isSignatureValid(this) && !SystemUtils.isDebuggable(this)) {
				// more than two days after install without a verified installation
				showPlayError();
				return;
			}
			// The license server is asked only after 30 minutes (1800000 ms) and only with a
			// network; results arrive in licenseCallback.
			if ((timeElapsed > 1800000L) && NetUtils.isNetworkAvailable(this)) { // 30 minutes before checking license
				licenseChecker.checkAccess(licenseCallback);
			} 
		}
		
		// Runs on a launcher start, or when the gap since the last resume exceeds the screen
		// timeout, for example 10 minutes away with a 2-minute timeout. Removing the category
		// stops later resumes with the same intent from counting as launcher starts.
		if (resumeIntent.hasCategory(Intent.CATEGORY_LAUNCHER) || (System.currentTimeMillis() - lastResumeTime > ActivityUtils.getScreenTimeout(context))) {
			resumeIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
        	startRatingCheck(context, fragmentManager);
		}

	}
	
	private void startRatingCheck(Context context, android.support.v4.app.FragmentManager fragmentManager) {
		// At most one task runs at a time, and only while the pager shows its first page.
		if ((ratingTask == null) && (pager.getCurrentItem() == 0)) {
			ratingTask = new RatingDialogTask(context, fragmentManager);
			ratingTask.execute();
		}
	}

	@Override
	public void onPause() {
		// Queued messages are dropped before pausing, and wasPaused tells showDialog and onResume
		// that a pause happened.
		messageHandler.removeCallbacksAndMessages(null);

		super.onPause();
		
		wasPaused = true;
	}

	@Override
	public boolean isAutoFlipEnabled() {
		return true;
	}

	// Refreshes the alarm list fragment and invalidates its adapter
	private void refreshAlarmList() {
		final AlarmListFragment alarmListFragment = (AlarmListFragment) getSupportFragmentManager().findFragmentByTag("AlarmList");
		if (alarmListFragment != null) {
			// A fragment whose view has not been created yet is left alone.
			if (alarmListFragment.getView() != null) {
				alarmListFragment.refresh();
				BaseAdapter adapter = (BaseAdapter) alarmListFragment.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetInvalidated();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override 
	public void onDestroy() {
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPagesAdded() {
		super.onPagesAdded();
	}
	
	@Override
	protected void onTopPageCreated() {
		super.onTopPageCreated();

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		// The list fragment is placed only when the back stack is empty. A commit after the state
		// was saved throws IllegalStateException, which is logged instead of crashing.
		if (fm.getBackStackEntryCount() == 0) {
			android.support.v4.app.Fragment alarmFragment = createFragment("AlarmList", getAlarmId(), false);
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			ft.replace(getTopContentId(), alarmFragment, "AlarmList");
			try {
				ft.commit();
			} catch (IllegalStateException e) {
				Log.e("AlarmListActivity", "commit error", e);
			}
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
	public void onAddAlarmClicked(android.support.v4.app.Fragment fragment) {
		BaseActivity.startWithFlagsById(this, AlarmTypeActivity.class, -1L, 0);
	} 

	@Override
	public void onAlarmSelected(android.support.v4.app.Fragment fragment, long id) {
		BaseActivity.startById(this, AlarmConfigActivity.class, id);
	}
	
	@Override
	public void onSettingsClicked(android.support.v4.app.Fragment fragment) {
		BaseActivity.startById(this, GeneralSettingsActivity.class, -1);
	} 

	@Override
	public void onAlarmToggled(android.support.v4.app.Fragment fragment, long id) {
		AlarmStore.cancelAlarmTrigger(getApplicationContext(), id);	
		// dismiss the snooze unless this alarm is the one currently ringing
		if (!RingtonePlayerService.alarmPlaying || (RingtonePlayerService.currentAlarmId != id)) {
			AlarmStore.dismissSnooze(getApplicationContext(), id);
		}
		AlarmStore.scheduleNextAlarm(getApplicationContext(), true);
		updateNextAlarm();
	}
	
	Bundle savedState2 = null;
	/**
	 * True between onPause and the next onResume; showDialog reads it to skip dialogs.
	 */
	boolean wasPaused = false; 
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
	} 

	private void showPlayError() {
		MarketDialog f = new MarketDialog();
		f.setType(0).setTitle(StringDecoder.decode("R29vZ2xlIFBsYXkgRXJyb3I=")).setMessage(StringDecoder.decode("VGhpcyBhcHAgaGFzIG5vdCBiZWVuIGluc3RhbGxlZCBjb3JyZWN0bHkuIFBsZWFzZSByZS1pbnN0YWxsIHRoZSBhcHAgZnJvbSB0aGUgR29vZ2xlIFBsYXkgc3RvcmUu")).setPositiveButtonId(R.string.ok);
		// Not cancelable, so the dialog closes only through its OK button, which in MarketDialog
		// finishes this activity.
		f.setCancelable(false);
		f.show(getSupportFragmentManager(), "AlarmedDialog");
    }

	
}
