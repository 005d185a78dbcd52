/*
 * Stores an error string and passes it unchanged to the activity's jsbDispatchIapSkuDetailsError
 * when run.
 */
package com.briravio;

class IapSkuDetailsErrorRunnable implements Runnable {
    final MainActivity activity;
    final String error;

    IapSkuDetailsErrorRunnable(MainActivity activity, String error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.jsbDispatchIapSkuDetailsError(error);
    }
}
