// Stand-in for the Facebook SDK's AccessTokenTracker under its obfuscated name j, the type the app
// declares its tracker field with; AccessTokenTracker does the work.
package com.facebook;

public abstract class j {
}
