package com.briravio;

/**
 * @ingroup MainActivity
 */
class LaunchBillingFlowTask implements Runnable
{
    final MainActivity activity;
    final String       skuJson;

    LaunchBillingFlowTask(MainActivity inActivity, String inSkuJson)
    {
        activity = inActivity;
        skuJson  = inSkuJson;
    }

    /**
     * Queued onto the UI thread by jsbIapLaunchBillingFlow, unlike the other billing calls.
     */
    @Override
    public void run()
    {
        activity.billingManager.launchBillingFlow(skuJson);
    }
}
