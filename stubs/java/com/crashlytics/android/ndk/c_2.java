// Stand-in for CrashlyticsNdk (obfuscated name c_2), the Fabric kit for native crashes.
package com.crashlytics.android.ndk;

import d.a.a.a.Kit;

public class c_2 extends Kit {
}
