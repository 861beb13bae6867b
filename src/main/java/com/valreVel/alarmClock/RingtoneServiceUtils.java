/*
 * Starts and binds the ringtone service for a Context, storing one wrapper connection per Context
 * so the matching unbind can find it. sService caches the service object while a binding is live.
 */
package com.valreVel.alarmClock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

public class RingtoneServiceUtils {

	private static HashMap<Context, ServiceConnectionWrapper> sConnections = new HashMap<Context, ServiceConnectionWrapper>();

	static RingtonePlayerService sService = null;

	public static boolean bindRingtoneService(Context context, ServiceConnection callback) {
		// The bind below passes flags 0, without BIND_AUTO_CREATE, so this start call is what
		// creates the service and keeps it running apart from the binding.
		context.startService(new Intent(context, RingtonePlayerService.class));
		ServiceConnectionWrapper connectionWrapper = new ServiceConnectionWrapper(
				callback);
		// put replaces any wrapper already stored for the same Context.
		sConnections.put(context, connectionWrapper);
		return context.bindService(new Intent().setClass(context,
				RingtonePlayerService.class), connectionWrapper, 0);
	}

	public static void unbindRingtoneService(Context context) {
		ServiceConnectionWrapper connectionWrapper = sConnections.remove(context);
		if (connectionWrapper == null) {
			Log.e("ServiceUtils", "Trying to unbind for unknown Context");
			return;
		}
		context.unbindService(connectionWrapper);
		if (sConnections.isEmpty()) {
			// no bound contexts remain, so drop the service reference
			sService = null;
		}
	}

	private static class ServiceConnectionWrapper implements ServiceConnection {
		ServiceConnection delegate;

		ServiceConnectionWrapper(ServiceConnection delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder obj) {
			// The cast requires the binder to be a RingtonePlayerService.LocalBinder. sService is
			// set before the caller's callback runs, so the callback can already read it.
			RingtoneServiceUtils.sService = ((RingtonePlayerService.LocalBinder) obj)
					.getService();
			if (delegate != null) {
				delegate.onServiceConnected(name, obj);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (delegate != null) {
				delegate.onServiceDisconnected(name);
			}
			// Cleared only after the delegate runs, so the delegate still sees the old reference
			// during its own disconnect handling.
			RingtoneServiceUtils.sService = null;
		}
	}

}
