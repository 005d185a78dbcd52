package com.briravio;

/**
 * @ingroup MainActivity
 */
class AfInstallConversionErrorTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    AfInstallConversionErrorTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the GL thread by dispatchAfInstallConversionError; message goes to native code
     * unchanged.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchAfInstallConversionError(message);
    }
}
