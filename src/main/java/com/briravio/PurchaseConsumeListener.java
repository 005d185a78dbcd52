/*
 * Handles the result of consuming one purchase. On failure it reports an order error. On success
 * it hands the purchase to the activity for tracking and drops the order from the shared map.
 */
package com.briravio;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

class PurchaseConsumeListener implements ConsumeResponseListener {

    final BillingClientLifecycle billing;
    final String orderId;
    final Purchase purchase;

    PurchaseConsumeListener(BillingClientLifecycle _billing, String _orderId, Purchase _purchase) {
        billing = _billing;
        orderId = _orderId;
        purchase = _purchase;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // On failure the purchase stays in the map, so consumePurchase can be called again with
        // the same order id.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClientLifecycle", billing.formatResult("consumePurchase/onConsumeResponse: ", billingResult));
            billing.reportOrderError(orderId, billingResult.getDebugMessage());
            return;
        }

        // Tracking comes before removal, so the order stays listed until tracking returns.
        billing.activity.trackPurchase(purchase);

        synchronized (billing.purchasesByOrderId) {
            billing.purchasesByOrderId.remove(orderId);
        }
    }
}
