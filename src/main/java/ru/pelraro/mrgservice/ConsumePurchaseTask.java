/*
 * Consumes one in-app item as a Runnable. It first asks the billing service for the owned
 * purchases and looks for entries whose item id equals the item's sku. For each match it takes the
 * purchase token from the JSON purchase data and consumes it. Both remote calls hold the billing
 * lock. Failures are logged with log sending enabled and are not rethrown, so the caller learns
 * nothing of the outcome.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Асинхронно завершает покупку.
 */
class ConsumePurchaseTask implements Runnable {

    final GoogleBilling billing;
    final PurchaseItem item;

    ConsumePurchaseTask(GoogleBilling billing, PurchaseItem item) {
        this.billing = billing;
        this.item = item;
    }

    @Override
    public void run() {
        Bundle consumePurchaseResponse = null;
        try {
            // Holding the shared lock keeps this remote call from running at the same time as any
            // other code that synchronizes on the same billing lock.
            synchronized (billing.lock) {
                consumePurchaseResponse = billing.billingService.getPurchases(3,
                        MRGService.getContext().getPackageName(), "inapp", null);
            }

        } catch (RemoteException e) {
            PayLog.logPurchase("consumeBuyedItem", "RemoteException on getPurchases " + e, item);
            PayLog.enableSending();
            Log.e(Logger.tag, e.getMessage(), e);
        } catch (Throwable e) {
            PayLog.log("consumeBuyedItem", "Throwable " + e);
            PayLog.enableSending();
            Log.e(Logger.tag, e.getMessage(), e);
            return;
        }

        // A RemoteException does not return early; it leaves the response null, and this check
        // ends the task. Any non-zero response code also ends it here.
        if ((consumePurchaseResponse == null) || consumePurchaseResponse.getInt("RESPONSE_CODE") != 0) {
            return;
        }

        ArrayList<String> itemsResponse = consumePurchaseResponse.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDatas = consumePurchaseResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (itemsResponse == null || purchaseDatas == null) {
            return;
        }
        // The item list and the data list are read by the same index. Every entry matching the sku
        // is consumed, not only the first one.
        for (int i = 0; i < itemsResponse.size(); i++) {
            if (itemsResponse.get(i).equals(item.sku)) {

                try {
                    // Any exception from parsing the data or reading the token is caught by the
                    // Throwable handler below, so the loop goes on to later entries.
                    String token = MrgsJsonConverter.parseMap(purchaseDatas.get(i)).valueForKey("purchaseToken").toString();
                    synchronized (billing.lock) {
                        int resultCode = billing.billingService.consumePurchase(3,
                                MRGService.getContext().getPackageName(), token);
                        // The result code is only logged; a failed consume is not retried or
                        // reported to the caller.
                        PayLog.log("consumePurchase", "Response code: " + resultCode);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    PayLog.logPurchase("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
                    PayLog.enableSending();
                } catch (Throwable e) {
                    PayLog.logPurchase("consumeBuyedItem", "Throwable " + e, item);
                    PayLog.enableSending();
                }
            }
        }
    }
}
