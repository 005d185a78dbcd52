/*
 * Packages a call to the activity's jsbDispatchFacebookShareCancel as a Runnable.
 */
package com.briravio;

class ShareCancelRunnable implements Runnable {
    final MainActivity activity;

    ShareCancelRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookShareCancel();
    }
}
