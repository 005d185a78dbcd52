/*
 * Packages a call to the activity's jsbDispatchFacebookProfileChanged as a Runnable to run later.
 */
package com.briravio;

class ProfileChangedRunnable implements Runnable {
    final MainActivity activity;

    ProfileChangedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchFacebookProfileChanged();
    }
}
