// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

// The callers only construct it; the stand-in policy stores nothing, so nothing is obfuscated.
public class AESObfuscator {

	/**
	 * Ignored here; the library derives its key.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
