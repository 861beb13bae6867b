/*
 * Shows a single-choice dialog of ringtone kinds over an otherwise empty fragment and reports the
 * outcome to the host activity. On first view creation it turns the inherited config's
 * mRingtoneType into an option index to preselect, then shows an AlertDialogFragment that targets
 * this fragment. The dialog calls back into onClick and onDismissed. A picked item is mapped back
 * to an AlarmConfig type for onRingtoneTypeSelected, while the buttons, or a dismissal without a
 * recent pick, go to onRingtoneTypeCancelled. lastChoiceTime links the two callbacks so that a
 * pick is not also reported as a cancel.
 */
package com.valreVel.alarmClock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valreVel.dialog.AlertDialogFragment;

public class RingtoneChooserFragment extends BaseDTFragment implements
		AlertDialogFragment.ClickListener, AlertDialogFragment.DismissListener {
	
	/**
	 * Epoch milliseconds of the latest item pick, or 0 before any pick. Starting at 0 makes the
	 * gap in onDismissed far above 2000, so a first dismissal counts as a cancel.
	 */
	long lastChoiceTime;

	/**
	 * Stores id under the "id" key of the arguments bundle, which stays with the fragment when it
	 * is recreated.
	 */
	public static RingtoneChooserFragment newInstance(long id) {
		RingtoneChooserFragment f = new RingtoneChooserFragment();
		
		Bundle args = new Bundle();
		args.putLong("id", id);
		f.setArguments(args);

		return f;
	}

	public RingtoneChooserFragment() {
		lastChoiceTime = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing null as the parent means the inflated root takes no layout parameters from
		// container.
		return inflater.inflate(R.layout.dialog_frag, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// map the configured ringtone type to its option index
		int defaultOption = 0;
		// With no config, or a type outside the four cases, the first option stays preselected;
		// for example, RINGTONE_PLAYLISTS gives index 3.
		if (config != null) {
			switch (config.mRingtoneType) {
			case AlarmConfig.RINGTONE_SYSTEM_SOUNDS:
				defaultOption = 0;
				break;
			case AlarmConfig.RINGTONE_SONGS:
				defaultOption = 1;
				break;
			case AlarmConfig.RINGTONE_RANDOM_SONG:
				defaultOption = 2;
				break;
			case AlarmConfig.RINGTONE_PLAYLISTS:
				defaultOption = 3;
				break;
			default:
				defaultOption = 0;
				break;
			}
		}
		final String[] choicesStr = getActivity().getResources()
				.getStringArray(R.array.choose_ringtone_type_names);
		// The dialog is built only when the fragment starts fresh; after a recreation
		// savedInstanceState is non-null and no second dialog is added.
		if (savedInstanceState == null) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
			dialog.setType(0);
			dialog.setTitle(getString(R.string.choose_ringtone_type))
					.setNegativeButton(
							getString(R.string.choose_ringtone_cancel))
					.setSelectable(false).setTargetFragment(this, 0);
			dialog.setSingleChoiceItems(choicesStr, defaultOption);
			dialog.show(getActivity().getSupportFragmentManager(),
					"RingtoneChooserDialog");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(AlertDialogFragment dialog, int index) {
		// Both buttons end as a cancel. Any other value is taken as the picked item's index, which
		// notifyRingtoneChosen maps to a type.
		switch (index) {
		   case DialogInterface.BUTTON_NEGATIVE:
		   case DialogInterface.BUTTON_POSITIVE:
			   notifyCancelled();
			   break;
		   default:
			   // The time is stamped before the dismiss, so the onDismissed that follows sees a gap
			   // under 2000 ms.
			   lastChoiceTime = System.currentTimeMillis();
			   notifyRingtoneChosen(index);
			   dialog.dismiss();
			   break;
		}
	}
	
	private void notifyCancelled() {
		// When the activity does not implement OnRingtoneTypeListener, the cancel is dropped
		// without notice.
		if (getActivity() instanceof AlarmDialogListeners.OnRingtoneTypeListener) {
			((AlarmDialogListeners.OnRingtoneTypeListener) getActivity()).onRingtoneTypeCancelled(this);
		}
	}
	
	private void notifyRingtoneChosen(int index) {
		// map the option index back to its ringtone type
		int ringtoneType;
		switch (index) {
		case 0:
			ringtoneType = AlarmConfig.RINGTONE_SYSTEM_SOUNDS;
			break;
		case 1:
			ringtoneType = AlarmConfig.RINGTONE_SONGS;
			break;
		case 2:
			ringtoneType = AlarmConfig.RINGTONE_RANDOM_SONG;
			break;
		case 3:
			ringtoneType = AlarmConfig.RINGTONE_PLAYLISTS;
			break;
		default:
			// An index outside 0 to 3 falls back to system sounds, the same fallback onViewCreated
			// uses when choosing the preselected option.
			ringtoneType = AlarmConfig.RINGTONE_SYSTEM_SOUNDS;
			break;
		}
		if (getActivity() instanceof AlarmDialogListeners.OnRingtoneTypeListener) {
			((AlarmDialogListeners.OnRingtoneTypeListener) getActivity()).onRingtoneTypeSelected(this,
					ringtoneType);
		}
	}

	@Override
	public void onDismissed(AlertDialogFragment dialog) {
		// a dismissal right after a choice is not a cancellation
		if ((System.currentTimeMillis() - lastChoiceTime) > 2000) {
			if (getActivity() instanceof AlarmDialogListeners.OnRingtoneTypeListener) {
				((AlarmDialogListeners.OnRingtoneTypeListener) getActivity()).onRingtoneTypeCancelled(this);
			}
		}
	}
}
