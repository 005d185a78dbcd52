/*
 * Stores an error string and later passes it unchanged to the activity's
 * jsbDispatchIapPurchaseError when run.
 */
package com.briravio;

class IapPurchaseErrorRunnable implements Runnable {
    final MainActivity activity;
    final String error;

    IapPurchaseErrorRunnable(MainActivity activity, String error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.jsbDispatchIapPurchaseError(error);
    }
}
