package com.briravio;

/**
 * @ingroup MainActivity
 */
class AfUidTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    AfUidTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the GL thread by dispatchAfUid; message goes to native code unchanged.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchAfUid(message);
    }
}
