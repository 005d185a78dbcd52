// Stand-in for CrashlyticsNdk, the Fabric kit for native crashes.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
