package com.briravio;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingHelper
{
    final MainActivity activity;
    private boolean queryStarted = false;

    public MessagingHelper(MainActivity inActivity)
    {
        activity = inActivity;
    }

    /**
     * Every call starts a fresh token request, even while an earlier one is pending.
     */
    public void queryToken()
    {
        Log.d("MessagingHelper", "queryToken");

        // Auto-init is enabled only on the first query
        if (!queryStarted)
        {
            // Set first so later calls skip enabling auto-init.
            queryStarted = true;

            Log.d("MessagingHelper", "queryToken: enabling auto-init");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }

        // The result reaches TokenResultListener, which passes it to activity for dispatch.
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnCompleteListener(new TokenResultListener(this));
    }
}
