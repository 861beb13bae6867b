// Stand-in for the store's in-app billing service interface (AIDL), which no registry serves.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing service interface (an AIDL interface that no registry
 * serves). The store service is not rebuilt: this stand-in answers every request with
 * "billing unavailable", so nothing is ever paid. It knows none of the app's hidden key names: the app names the key
 * under which it wants the response code (replyKey), and the stand-in puts its answer there.
 */
public interface IMarketBillingService extends IInterface
{
	/** Response code of the store for "billing unavailable". */
	int RESULT_BILLING_UNAVAILABLE = 3;

	Bundle sendBillingRequest(Bundle request, String replyKey) throws RemoteException;

	class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Unlike an AIDL-generated asInterface, which wraps a binder that is not local in a proxy
		 * forwarding calls, this returns a new local Stub and ignores that binder.
		 */
		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService)local;
			}
			// No store here to talk to: the local stand-in answers.
			return new Stub();
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public Bundle sendBillingRequest(Bundle request, String replyKey)
		{
			Bundle reply = new Bundle();
			reply.putInt(replyKey, RESULT_BILLING_UNAVAILABLE);
			return reply;
		}
	}
}
