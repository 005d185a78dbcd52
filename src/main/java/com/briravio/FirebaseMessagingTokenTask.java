package com.briravio;

/**
 * @ingroup MainActivity
 */
class FirebaseMessagingTokenTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    FirebaseMessagingTokenTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the GL thread by dispatchFirebaseMessagingToken; message is the token, passed
     * unchanged.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchFirebaseMessagingToken(message);
    }
}
