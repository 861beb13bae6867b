// Stand-in for Google's licensing library (com.google.android.vending.licensing), which no registry
// serves. There is no licensing server behind it: every check is refused. The key is never decoded.
package com.google.android.vending.licensing;

// Decides from the server answers whether the app may run; only the refusal code is used here.
public interface Policy {
	int NOT_LICENSED = 0x0231;
}
