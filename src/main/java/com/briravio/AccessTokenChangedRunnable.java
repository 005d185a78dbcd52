/*
 * Wraps a call to the activity's jsbDispatchFacebookAccessTokenChanged as a Runnable so it can be
 * handed off and run later.
 */
package com.briravio;

class AccessTokenChangedRunnable implements Runnable {
    final MainActivity activity;

    AccessTokenChangedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookAccessTokenChanged();
    }
}
