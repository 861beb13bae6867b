// Stand-in for the main kit of the bundled crash-reporting library (Fabric/Crashlytics, obfuscated
// names), which no registry serves. It holds nothing and does nothing; see a.a.a.a.c.
package com.a.a;

public class a_2 {
}
