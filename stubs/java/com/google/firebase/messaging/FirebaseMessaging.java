// Stand-in for Firebase Messaging's FirebaseMessaging: its auto-init setting (logged).
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.d("FirebaseMessaging", "setAutoInitEnabled " + enabled);
    }
}
