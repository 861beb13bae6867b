// Stand-in for the entry class of the bundled crash-reporting library (Fabric/Crashlytics, obfuscated
// names), which no registry serves. It starts no reporting and sends nothing: it only logs the kits
// it was handed, so that AlarmClockApplication.onCreate runs as written.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

	// Initialiser of the library with its kits.
	public static void a(Context context, Object... kits) {
		Log.i("CrashReporting", "crash-reporting stand-in: " + kits.length + " kit(s), reporting off");
	}
}
