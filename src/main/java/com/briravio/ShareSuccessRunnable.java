/*
 * Packages a call to the activity's jsbDispatchFacebookShareSuccess as a Runnable.
 */
package com.briravio;

class ShareSuccessRunnable implements Runnable {
    final MainActivity activity;

    ShareSuccessRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookShareSuccess();
    }
}
