/*
 * Packages a call to the activity's jsbDispatchFacebookLogInCancel as a Runnable.
 */
package com.briravio;

class LogInCancelRunnable implements Runnable {
    final MainActivity activity;

    LogInCancelRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookLogInCancel();
    }
}
