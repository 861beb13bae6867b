package com.valreVel.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.valreVel.alarmClock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialog fragment's buttons and list rows reach the target fragment's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

	public static class Target extends Fragment implements AlertDialogFragment.ClickListener, AlertDialogFragment.DismissListener {
		List<Integer> clicks = new ArrayList<Integer>();
		int dismissed = 0;

		@Override
		public void onClick(AlertDialogFragment dialog, int which) {
			clicks.add(which);
		}

		@Override
		public void onDismissed(AlertDialogFragment dialog) {
			dismissed++;
		}
	}

	private FragmentManager fm;
	private Target target;

	@Before
	public void setUp() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fm = activity.getSupportFragmentManager();
		target = new Target();
		fm.beginTransaction().add(target, "target").commitNow();
	}

	private Dialog show(AlertDialogFragment dialog, String tag) {
		dialog.show(fm, tag);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.getDialog().isShowing());
		return dialog.getDialog();
	}

	@Test
	public void buttonsReachTheClickListenerAndCloseTheDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(target)
				.setTitle("Delete?").setPositiveButtonId(R.string.ok).setNegativeButtonId(R.string.cancel);
		show(dialog, "yes").findViewById(R.id.positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) target.clicks.get(0));
		assertNull(fm.findFragmentByTag("yes"));
		assertTrue(target.dismissed > 0);

		dialog = AlertDialogFragment.newInstance(target)
				.setTitle("Delete?").setPositiveButtonId(R.string.ok).setNegativeButtonId(R.string.cancel);
		show(dialog, "no").findViewById(R.id.negative_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) target.clicks.get(1));
		assertNull(fm.findFragmentByTag("no"));
	}

	@Test
	public void singleChoiceRowReportsItsPositionAndClosesWithoutPositiveButton() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(target)
				.setTitle("Pick").setSingleChoiceItems(new String[] {"one", "two", "three"}, 0);
		ListView list = (ListView) show(dialog, "pick").findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, (int) target.clicks.get(0));
		assertNull(fm.findFragmentByTag("pick"));
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
	}
}
