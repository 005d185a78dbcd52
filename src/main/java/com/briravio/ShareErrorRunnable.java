/*
 * Stores an error string and passes it unchanged to the activity's jsbDispatchFacebookShareError
 * when run.
 */
package com.briravio;

class ShareErrorRunnable implements Runnable {
    final MainActivity activity;
    final String error;

    ShareErrorRunnable(MainActivity activity, String error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookShareError(error);
    }
}
