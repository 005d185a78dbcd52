package com.briravio;

import android.util.Log;

/**
 * @ingroup MainActivity
 */
class TokenResultListener implements b.b.a.a.e.c_2<com.google.firebase.iid.a_2>
{
    final MessagingHelper messagingHelper;

    TokenResultListener(MessagingHelper inMessagingHelper)
    {
        messagingHelper = inMessagingHelper;
    }

    @Override
    public void a(b.b.a.a.e.h<com.google.firebase.iid.a_2> task)
    {
        // A failed task is only logged; script gets no token callback.
        if (!task.e())
        {
            Log.w("MessagingHelper", "queryToken: getInstanceId failed", task.a());
            return;
        }
        com.google.firebase.iid.a_2 result = task.b();
        // A null result is also only logged, with no dispatch.
        if (result == null)
        {
            Log.w("MessagingHelper", "queryToken: getInstanceId result is null");
            return;
        }
        String token = result.a();
        Log.d("MessagingHelper", "queryToken: " + token);
        // Reposts to the GL thread before native code sees the token.
        messagingHelper.activity.dispatchFirebaseMessagingToken(token);
    }
}
