/*
 * Lets the user pick an alarm sound from the device's ringtones and alarm sounds, previewing each
 * one when it is tapped. The list lives in a RingtoneAdapter over a RingtoneManager cursor and is
 * shown in a single-choice AlertDialogFragment. This fragment receives the dialog's clicks and
 * dismissal and forwards the outcome to the host through OnRingtoneListener. Preview goes through
 * RingtonePlayerService, which is bound in onStart, so ringtoneService stays null until the
 * connection arrives. The adapter and its cursor are rebuilt each time the view is created, and
 * the cursor is closed in onDestroyView.
 */
package com.valreVel.alarmClock;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnRingtoneListener;
import com.valreVel.dialog.AlertDialogFragment;

public class SystemSoundFragment extends BaseDTFragment
	implements ServiceConnection, AlertDialogFragment.ClickListener, AlertDialogFragment.DismissListener
{
	/**
	 * Created in setupListing from onViewCreated; the click handlers expect it to exist.
	 */
	private RingtoneAdapter adapter;
	private RingtonePlayerService ringtoneService;
	/**
	 * Kept so the adapter can still inflate rows while the fragment is detached from its activity.
	 */
	private LayoutInflater inflater;

	public static SystemSoundFragment newInstance(long id) {
		final SystemSoundFragment f = new SystemSoundFragment();
		final Bundle args = new Bundle();
		args.putLong("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.system_sound, null);
		this.inflater = inflater;
		return v;
	}

	private void bindRingtoneService()
	{
		final Context ctx = getActivity().getApplicationContext();
		RingtoneServiceUtils.bindRingtoneService(ctx, this);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		setupListing(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		bindRingtoneService();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The snooze player is released in every case. The service stays bound while it is still
		// playing, so playback is not cut off by leaving the screen.
		if (ringtoneService != null) {
			ringtoneService.releaseSnoozePlayer();
			if (!ringtoneService.isPlaying()) {
				final Context ctx = getActivity().getApplicationContext();
				RingtoneServiceUtils.unbindRingtoneService(ctx);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The ringtone cursor belongs to no activity, so it is closed with the view that built it.
		adapter.ringtoneCursor.close();
	}

	private void setupListing(Bundle savedInstanceState)
	{
		Uri currentSoundUri = null;

		// The current alarm's sound is preselected only when it is of the system-sounds type and
		// has a URI; otherwise null is passed.
		if (config.mRingtoneType == AlarmConfig.RINGTONE_SYSTEM_SOUNDS
			&& config.mRingtoneUri != null)
		{
			currentSoundUri = Uri.parse(config.mRingtoneUri);
		}
		
		final Context ctx = getActivity().getApplicationContext();
		adapter = new RingtoneAdapter(ctx, currentSoundUri);
		// On first creation a new dialog is shown. After re-creation the fragment manager restores
		// the dialog under its tag, but it still holds the old adapter, so the fresh one is handed
		// to it.
		if (savedInstanceState == null) {
			final AlertDialogFragment d = AlertDialogFragment.newInstance(this);
			d.setType(0);
			d.setTitle(getString(R.string.system_sounds_dialog_title))
			.setPositiveButton(getString(R.string.multichoice_dialog_ok))
			.setTargetFragment(this, 0);
			// The preselected position becomes the row that is checked when the dialog opens.
			d.setSingleChoiceAdapter(adapter, adapter.selectedPosition);
			final FragmentManager fm = getActivity().getSupportFragmentManager();
			try {
				d.show(fm, "SystemSoundListingDialog");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			// get the existing dialog and set the adapter on it
			final FragmentManager fm = getActivity().getSupportFragmentManager();
			AlertDialogFragment d = (AlertDialogFragment)fm.findFragmentByTag("SystemSoundListingDialog");
			d.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(AlertDialogFragment dialog, int which)
	{
		try {
			// The positive button returns the selected sound, or reports a cancel when no URI is
			// selected.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (getActivity() instanceof OnRingtoneListener) {
					OnRingtoneListener l = (OnRingtoneListener)getActivity();
					Uri uri = adapter.getSelectedRingtoneUri();
					if (uri != null) {
						l.onRingtoneSelected(this, uri, adapter.getSelectedRingtoneName());
					} else {
						l.onRingtoneCancelled(this);
					}
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				if (getActivity() instanceof OnRingtoneListener) {
					((OnRingtoneListener)getActivity()).onRingtoneCancelled(this);
				}
			} else {
				// Any which value other than the positive and negative buttons is taken as a row
				// position. It becomes the selection and, if the service is connected, is played
				// as a preview.
				adapter.setSelectedPosition(which);
				if (ringtoneService != null) {
					Log.d(null, "Playing: " + which);
					ringtoneService.playUri(adapter.getSelectedRingtoneUri());
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.d("SystemSoundFragment", "Setting mService");
		// The cast to LocalBinder means the service runs in this process and hands back its own
		// instance.
		ringtoneService = ((RingtonePlayerService.LocalBinder)service).getService();
	}
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		ringtoneService = null;
	}

	/**
	 * Exposes the ringtone cursor to the dialog list. getItem returns null, so rows are identified
	 * only by position, which also indexes the cursor and the RingtoneManager.
	 */
	private class RingtoneAdapter extends BaseAdapter {
		private int selectedPosition;
		private RingtoneManager ringtoneManager;
		private Cursor ringtoneCursor;

		RingtoneAdapter(Context ctx, Uri defaultUri) {
			// The sound types included and the DRM exclusion are the same as in
			// AlarmUtils.getAlarmRingtoneName.
			ringtoneManager = new RingtoneManager(ctx);
			ringtoneManager.setIncludeDrm(false);
			ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
			ringtoneCursor = ringtoneManager.getCursor();
			selectRingtoneUri(defaultUri);
		}

		public void selectRingtoneUri(Uri uri) {
			// getRingtonePosition gives -1 for a URI that is not in the list, leaving no row
			// checked.
			setSelectedPosition(ringtoneManager.getRingtonePosition(uri));
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
			// Invalidating redraws every row, so the radio check moves to the new position.
			notifyDataSetInvalidated();
		}

		public Uri getSelectedRingtoneUri() {
			return ringtoneManager.getRingtoneUri(selectedPosition);
		}

		public String getSelectedRingtoneName() {
			// -1 means nothing is selected, so there is no name to read.
			if (selectedPosition == -1) {
				return null;
			}
			ringtoneCursor.moveToPosition(selectedPosition);
			return ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
		}

		@Override
		public int getCount() {
			return ringtoneCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FragmentActivity act = getActivity();
			LayoutInflater inflater;
			if (act == null) {
				inflater = SystemSoundFragment.this.inflater; // fall back to the inflater from onCreateView
			} else {
				inflater = LayoutInflater.from(act);
			}

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.choice_item_radio, null);
			}
			TextView name = (TextView)convertView.findViewById(R.id.item_name);
			// The cursor is shared, so it is moved to each row's position before its title is
			// read.
			ringtoneCursor.moveToPosition(position);
			name.setText(ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
			// Recycled rows are reset each time, so a reused view never keeps a stale check.
			checkbox.setChecked(position == selectedPosition);
			return convertView;
		}
	}

	@Override
	public void onDismissed(AlertDialogFragment dialog)
	{
		// Dismissing the dialog reports a cancel to the host.
		if (getActivity() instanceof OnRingtoneListener) {
			((OnRingtoneListener)getActivity()).onRingtoneCancelled(this);
		}
	}
}
