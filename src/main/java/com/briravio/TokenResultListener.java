package com.briravio;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * @ingroup MainActivity
 */
class TokenResultListener implements OnCompleteListener<InstanceIdResult>
{
    final MessagingHelper messagingHelper;

    TokenResultListener(MessagingHelper inMessagingHelper)
    {
        messagingHelper = inMessagingHelper;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task)
    {
        // A failed task is only logged; script gets no token callback.
        if (!task.isSuccessful())
        {
            Log.w("MessagingHelper", "queryToken: getInstanceId failed", task.getException());
            return;
        }
        InstanceIdResult result = task.getResult();
        // A null result is also only logged, with no dispatch.
        if (result == null)
        {
            Log.w("MessagingHelper", "queryToken: getInstanceId result is null");
            return;
        }
        String token = result.getToken();
        Log.d("MessagingHelper", "queryToken: " + token);
        // Reposts to the GL thread before native code sees the token.
        messagingHelper.activity.dispatchFirebaseMessagingToken(token);
    }
}
