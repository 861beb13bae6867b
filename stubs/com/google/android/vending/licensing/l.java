// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

import android.content.Context;

// The obfuscated name under which lwClock/ClockService builds the default policy (ServerManagedPolicy).
public class l extends ServerManagedPolicy {

	public l(Context context, Obfuscator obfuscator) {
		super(context, obfuscator);
	}
}
