/*
 * Drives SnoozeCheckService through one item query under Robolectric. It checks that the request
 * leaves the queue, binds the billing service and ends with stopSelf for its start id. The
 * service's static billingService, pendingQueue and pendingById outlive each service instance, so
 * setUp empties them first. The shadow application then answers a bind to the store's
 * BillingService component with a bare IMarketBillingService stub.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SnoozeCheckServiceTest {

	@Before
	public void setUp() {
		// Static state carries over between tests in the same JVM, so a leftover binding or
		// request would otherwise change what this test sees.
		SnoozeCheckService.billingService = null;
		SnoozeCheckService.pendingQueue.clear();
		SnoozeCheckService.pendingById.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingService"), new IMarketBillingService.Stub());
	}

	private ServiceController<SnoozeCheckService> startQuery(int startId) {
		Intent intent = new Intent(SnoozeStates.ACTION_QUERY_ITEMS);
		intent.putExtra(SnoozeStates.EXTRA_ITEM_IDS, new String[] { "item" });
		// The service is created and sent one start command with the given start id; that id is
		// what getStopSelfId reports once the request completes.
		return Robolectric.buildService(SnoozeCheckService.class, intent).create().startCommand(0, startId);
	}

	@Test
	public void requestRunsThroughQueueAndBillingServiceAndEndsUnpaid() {
		ServiceController<SnoozeCheckService> controller = startQuery(7);
		// Binding and sending happen through posted main-looper work, so the looper is drained
		// before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();

		// queued, bound to the billing service, sent and taken off the queue
		assertNotNull(SnoozeCheckService.billingService);
		assertTrue(SnoozeCheckService.pendingQueue.isEmpty());
		// billing unavailable completes the request at once: nothing waits for a response
		assertTrue(SnoozeCheckService.pendingById.isEmpty());
		// 7 is the start id passed above, so the service stopped itself for exactly this command.
		assertEquals(7, shadowOf(controller.get()).getStopSelfId());
	}
}
