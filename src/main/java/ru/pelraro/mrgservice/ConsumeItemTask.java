/*
 * Consumes one purchased item through the owner's billing service, and is run as a Runnable. When
 * the item already carries a purchase token, that token is consumed directly. Otherwise the task
 * lists the owned in-app purchases, finds each entry whose SKU matches the item, and consumes it
 * by the token parsed from its purchase JSON. Every service call is made while holding the owner's
 * serviceLock, so it does not interleave with other tasks that use the same service. Failures are
 * written to PayLog and mark the log for sending rather than being thrown.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

class ConsumeItemTask implements Runnable {
	final CafeBazaarBilling owner;
	final PurchaseItem item;
	
	ConsumeItemTask(CafeBazaarBilling owner, PurchaseItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public void run() {
        if (this.item.purchaseToken != null) {
            Logger.verbose("consumeBuyedItem by token:" + this.item.purchaseToken);
            try {
                synchronized (owner.serviceLock) {
                    // The first argument 3 is passed as the billing API version. The returned
                    // response code is only logged, not checked.
                    int result = owner.service.consumePurchase(3, MRGService.getContext().getPackageName(), this.item.purchaseToken);
                    PayLog.log("consumePurchase", "Response code: " + result);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                PayLog.logPurchase("consumeBuyedItem", "RemoteException on consumePurchase " + e, this.item);
                // enableSending flags the PayLog buffer, so the next flush sends a report.
                PayLog.enableSending();
            } catch (Throwable e) {
                PayLog.logPurchase("consumeBuyedItem", "Throwable " + e, this.item);
                PayLog.enableSending();
            }
        } else {
            Bundle ownedItems = null;
            try {
                synchronized (owner.serviceLock) {
                    // A null continuation token asks for the first page. The continuation token
                    // that comes back is only logged here and is not followed.
                    ownedItems = owner.service.getPurchases(3, MRGService.getContext().getPackageName(), "inapp", null);
                    Logger.verbose("consumeBuyedItem owndeItems:" + ownedItems + " token: " + ownedItems.getString("INAPP_CONTINUATION_TOKEN"));
                }
            } catch (RemoteException e) {
                PayLog.logPurchase("consumeBuyedItem", "RemoteException on getPurchases " + e, this.item);
                PayLog.enableSending();
                Log.e(Logger.tag, e.getMessage(), e);
            } catch (Throwable e) {
                PayLog.log("consumeBuyedItem", "Throwable " + e);
                PayLog.enableSending();
                Log.e(Logger.tag, e.getMessage(), e);
                // A general failure ends the task here. After a RemoteException, ownedItems is
                // still null, so the null check below returns instead.
                return;
            }

            if (ownedItems == null) {
                return;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            Logger.verbose("consumeBuyedItem response:" + response);
            // Response code 0 is the only case that goes on to consume; any other code ends the
            // task.
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                Logger.verbose("consumeBuyedItem skus:" + ownedSkus + " dataList: " + purchaseDataList);
                if (ownedSkus != null && purchaseDataList != null) {
                    // The SKU list and the data list are read by the same index, so entry i of one
                    // describes entry i of the other. If the item's SKU appears more than once,
                    // each match is consumed.
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        Logger.verbose("consumeBuyedItem owndeItem:" + sku + " item.sku: " + this.item.sku);
                        if (sku.equals(this.item.sku)) {
                            try {
                                String data = purchaseDataList.get(i);
                                MRGSMap itemMap = MrgsJsonConverter.parseMap(data);
                                String transaction = itemMap.valueForKey("purchaseToken").toString();

                                synchronized (owner.serviceLock) {
                                    int result = owner.service.consumePurchase(3, MRGService.getContext().getPackageName(), transaction);
                                    PayLog.log("consumePurchase", "Response code: " + result);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                PayLog.logPurchase("consumeBuyedItem", "RemoteException on consumePurchase " + e, this.item);
                                PayLog.enableSending();
                            } catch (Throwable e) {
                                PayLog.logPurchase("consumeBuyedItem", "Throwable " + e, this.item);
                                PayLog.enableSending();
                            }
                        }
                    }
                }
            }
        }
    }
}
