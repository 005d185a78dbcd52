// Stand-in for Amazon Appstore IAP's PurchasingService: a store where nothing was bought, so there
// are no purchase updates and no receipts to fulfil; every call is logged.
package com.amazon.device.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;

public final class PurchasingService {
    private static final String TAG = "AmazonIAP";

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        Log.i(TAG, "registerListener " + listener);
    }

    /**
     * Nothing ever reaches the listener here, while Amazon's service answers through the
     * listener's onPurchaseUpdatesResponse.
     */
    public static void getPurchaseUpdates(boolean reset) {
        Log.i(TAG, "getPurchaseUpdates reset=" + reset + ": no purchases");
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result + ": no such receipt");
    }
}
