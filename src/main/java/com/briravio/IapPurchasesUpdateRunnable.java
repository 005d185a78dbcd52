/*
 * Packages a call to the activity's jsbDispatchIapPurchasesUpdate as a Runnable to be executed
 * later.
 */
package com.briravio;

class IapPurchasesUpdateRunnable implements Runnable {
    final MainActivity activity;

    IapPurchasesUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsbDispatchIapPurchasesUpdate();
    }
}
