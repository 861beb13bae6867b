/*
 * Sends a state-changed broadcast to NapStateReceiver and checks that it is handed on to
 * SnoozeCheckService: the started service intent carries the same action and both string extras
 * unchanged.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NapStateReceiverTest {

	@Test
	public void billingBroadcastStartsCheckServiceWithItsExtras() {
		Application app = RuntimeEnvironment.getApplication();
		Intent broadcast = new Intent(SnoozeStates.ACTION_STATE_CHANGED);
		// Addressed to the receiver class, so delivery does not depend on which receivers match
		// the action.
		broadcast.setClass(app, NapStateReceiver.class);
		broadcast.putExtra(SnoozeStates.EXTRA_ARG1, "signed-data");
		broadcast.putExtra(SnoozeStates.EXTRA_ARG2, "signature");
		app.sendBroadcast(broadcast);
		// The broadcast is delivered on the main looper, so the receiver has run only after idle.
		shadowOf(Looper.getMainLooper()).idle();

		// The next started service has to be SnoozeCheckService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SnoozeCheckService.class.getName(), started.getComponent().getClassName());
		assertEquals(SnoozeStates.ACTION_STATE_CHANGED, started.getAction());
		assertEquals(broadcast.getStringExtra(SnoozeStates.EXTRA_ARG1), started.getStringExtra(SnoozeStates.EXTRA_ARG1));
		assertEquals(broadcast.getStringExtra(SnoozeStates.EXTRA_ARG2), started.getStringExtra(SnoozeStates.EXTRA_ARG2));
	}
}
