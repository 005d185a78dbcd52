/*
 * Defers a call to the activity's jsbDispatchIapPurchaseCancelled by packaging it as a Runnable.
 */
package com.briravio;

class IapPurchaseCancelledRunnable implements Runnable {
    final MainActivity activity;

    IapPurchaseCancelledRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchIapPurchaseCancelled();
    }
}
