/*
 * Stores an error string and passes it unchanged to the activity's jsbDispatchFacebookLogInError
 * when run.
 */
package com.briravio;

class LogInErrorRunnable implements Runnable {
    final MainActivity activity;
    final String error;

    LogInErrorRunnable(MainActivity activity, String error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookLogInError(error);
    }
}
