/*
 * Stores a result string and passes it unchanged to the activity's jsbDispatchIapSkuDetailsResult
 * when run.
 */
package com.briravio;

class IapSkuDetailsResultRunnable implements Runnable {
    final MainActivity activity;
    final String result;

    IapSkuDetailsResultRunnable(MainActivity activity, String result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        activity.jsbDispatchIapSkuDetailsResult(result);
    }
}
