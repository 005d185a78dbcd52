// Stand-in for Firebase Instance ID's FirebaseInstanceId: the install's messaging token, made once
// and kept in the application's preferences; the task completes at once.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The application stands for the default Firebase app, which the SDK creates at start-up. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        final String result = token;
        return new Task<>(() -> result, null);
    }
}
