// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

import android.content.Context;

// Every checkAccess answers dontAllow(Policy.NOT_LICENSED) on a background thread, as the library
// answers from its own thread. The public key is never decoded or checked.
public class LicenseChecker {

	private volatile boolean destroyed = false;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					callback.dontAllow(Policy.NOT_LICENSED);
				}
			}
		}, "LicenseChecker").start();
	}

	// Releases the checker; a check still under way gives no answer.
	public void onDestroy() {
		destroyed = true;
	}
}
