// Stand-in for the Facebook SDK's ProfileTracker under its obfuscated name V, the type the app
// declares its tracker field with; ProfileTracker does the work.
package com.facebook;

public abstract class V {
}
