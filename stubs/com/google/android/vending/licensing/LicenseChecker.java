// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

import android.content.Context;

// Every checkAccess answers dontAllow(NOT_LICENSED) on a background thread, as the library
// answers from its own thread. The public key is never decoded or checked.
public class LicenseChecker {

	// The reason code of a refusal: not licensed.
	private static final int NOT_LICENSED = 0x0231;

	private volatile boolean destroyed = false;

	/**
	 * Unlike the library, which throws IllegalArgumentException on an undecodable key, this
	 * accepts any.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/**
	 * The library answers allow at once on the calling thread when its cached policy permits.
	 */
	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					callback.dontAllow(NOT_LICENSED);
				}
			}
		}, "LicenseChecker").start();
	}

	// Releases the checker; a check still under way gives no answer.
	public void onDestroy() {
		destroyed = true;
	}
}
