package com.briravio;

/**
 * @ingroup MainActivity
 */
class FacebookLogInSuccessTask implements Runnable
{
    final MainActivity activity;

    FacebookLogInSuccessTask(MainActivity inActivity)
    {
        activity = inActivity;
    }

    /**
     * Queued onto the GL thread by dispatchFacebookLogInSuccess; it carries no payload.
     */
    @Override
    public void run()
    {
        activity.jsbDispatchFacebookLogInSuccess();
    }
}
