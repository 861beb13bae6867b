// Stand-in for the main kit of the bundled crash-reporting library (Fabric/Crashlytics), which no
// registry serves. It holds nothing and does nothing; see io.fabric.sdk.android.Fabric.
package com.crashlytics.android;

public class Crashlytics {
}
