package com.briravio;

import com.android.billingclient.api.Purchase;

/**
 * @ingroup MainActivity
 */
class PurchaseTrackTask implements Runnable
{
    final MainActivity activity;
    final Purchase     purchase;

    PurchaseTrackTask(MainActivity inActivity, Purchase inPurchase)
    {
        activity = inActivity;
        purchase = inPurchase;
    }

    /**
     * Queued onto the GL thread by MainActivity.trackPurchase; the purchase reaches analytics
     * unchanged when the task runs.
     */
    @Override
    public void run()
    {
        activity.analyticsManager.trackPurchase(purchase);
    }
}
