package com.briravio;

/**
 * @ingroup MainActivity
 */
class TrackNewUserTask implements Runnable
{
    final MainActivity activity;
    final String       message;

    TrackNewUserTask(MainActivity inActivity, String inMessage)
    {
        activity = inActivity;
        message  = inMessage;
    }

    /**
     * Queued onto the UI thread by jsbMrgsTrackNewUser; message is the name from script.
     */
    @Override
    public void run()
    {
        activity.analyticsManager.trackNewUser(message);
    }
}
