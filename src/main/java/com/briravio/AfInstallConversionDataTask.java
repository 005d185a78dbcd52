package com.briravio;

/**
 * @ingroup MainActivity
 */
class AfInstallConversionDataTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    AfInstallConversionDataTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the GL thread by dispatchAfInstallConversionData; message goes to native code
     * unchanged.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchAfInstallConversionData(message);
    }
}
