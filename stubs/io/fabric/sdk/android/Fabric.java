// Stand-in for the entry class of the bundled crash-reporting library (Fabric/Crashlytics), which
// no registry serves. It starts no reporting and sends nothing: it only logs the kits it was handed,
// so that AlarmClockApplication.onCreate runs as written.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	// Initialiser of the library with its kits.
	public static void with(Context context, Object... kits) {
		// The library's with returns its Fabric instance.
		Log.i("CrashReporting", "crash-reporting stand-in: " + kits.length + " kit(s), reporting off");
	}
}
