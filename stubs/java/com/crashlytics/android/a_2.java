// Stand-in for Crashlytics (obfuscated name a_2), a Fabric kit: log lines, the user id and reported
// exceptions are logged; crash() throws, as the real one does.
package com.crashlytics.android;

import android.util.Log;

import d.a.a.a.Kit;
import d.a.a.a.f_2;

public class a_2 extends Kit {
    /** getInstance: the kit Fabric was started with, or null before. */
    public static a_2 I() {
        return f_2.getKit(a_2.class);
    }

    /** crash */
    public void H() {
        throw new RuntimeException("Crashlytics: forced crash");
    }

    /** setUserIdentifier */
    public static void b(String identifier) {
        Log.i("Crashlytics", "user id: " + identifier);
    }

    /** log */
    public static void a(String message) {
        Log.i("Crashlytics", message);
    }

    /** logException */
    public static void a(Throwable throwable) {
        Log.e("Crashlytics", "exception reported", throwable);
    }
}
