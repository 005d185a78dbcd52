package com.briravio;

/**
 * @ingroup MainActivity
 */
class IapConsumeErrorTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    IapConsumeErrorTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the GL thread by dispatchIapConsumeError, so the native dispatch runs there.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchIapConsumeError(message);
    }
}
