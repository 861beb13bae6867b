// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

import android.content.Context;

// The default policy. With no server answer to keep, it holds nothing.
public class ServerManagedPolicy {

	/**
	 * The library loads saved licence state here.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
