package com.briravio;

/**
 * @ingroup MainActivity
 */
class GdprCheckedTask implements Runnable
{
    final MainActivity activity;

    GdprCheckedTask(MainActivity inActivity)
    {
        activity = inActivity;
    }

    /**
     * Posted by initSdks only after gdprChecked has been set true.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchMrgsGdprChecked();
    }
}
