// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

// Hides the policy's stored values; the callers only hand one to the policy.
public interface Obfuscator {
}
