package com.briravio;

/**
 * @ingroup MainActivity
 */
class TrackUserLoginTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    TrackUserLoginTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the UI thread by jsbMrgsTrackUserLogin; message is the name from script.
     */
    @Override
    public void run()
    {
        activity.analyticsManager.trackUserLogin(message);
    }
}
