// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

// Answers of a licence check; the library calls them on its own background thread.
public interface LicenseCheckerCallback {
	void allow(int reason);
	void dontAllow(int reason);
	void applicationError(int errorCode);
}
