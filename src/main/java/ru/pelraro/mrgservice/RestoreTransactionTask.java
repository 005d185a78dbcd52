/*
 * Passes every owned in-app purchase back to the owner by calling launchPurchase with each
 * purchase's data and signature, paging through getPurchases by continuation token. It is skipped
 * when no service is bound. It is also skipped when the stored BUYING_PROCESS_START_TIME
 * preference shows a purchase started within the last 30 seconds.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

class RestoreTransactionTask implements Runnable {
	final CafeBazaarBilling owner;
	
	RestoreTransactionTask(CafeBazaarBilling owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if(owner.service == null) {
			Logger.error("Error:_mService is null! Can`t bind service");
			return;
		}
		
		long startBuyingTime = MrgUtils.getLongPref("BUYING_PROCESS_START_TIME", 0L);
		long currentTime = System.currentTimeMillis();
		// The stored time defaults to 0, so with no recorded purchase the restore runs. For
		// example, a start at 1000000 ms blocks it until the clock passes 1030000.
		if ( currentTime > (startBuyingTime + 30000L)) {
			String continuationToken = null;
			try {
				do {
					Bundle ownedItems;
	
					synchronized (owner.serviceLock) {
						ownedItems = owner.service.getPurchases(3, MRGService.getContext().getPackageName(), "inapp", continuationToken);
					}
					if(ownedItems != null) {
						if(ownedItems.getInt("RESPONSE_CODE") == 0) {
							ArrayList<String> listData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> listSign = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							
							if(listData != null && listSign != null) {
								// The data list and the signature list are read by index, so the
								// signature list must be at least as long as the data list.
								for(int i = 0; i < listData.size(); ++i) {
									String itemData = listData.get(i);
									String itemSign = listSign.get(i);
		                           
									owner.launchPurchase(itemData, itemSign);
		                        }
							}
							
						}
						
						PayLog.log("restoreTransaction", "token = " + continuationToken + " ownedItems = " + PayLog.bundleToString(ownedItems));
						// The loop ends when the service returns no continuation token.
						continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						
					}
				} while (continuationToken != null);
				
			} catch (RemoteException e) {
				Log.e(Logger.tag, e.getMessage(), e);
				PayLog.log("restoreTransaction", "RemoteExeption " + e);	
			} catch (Throwable e) {
				Log.e(Logger.tag, e.getMessage(), e);
				PayLog.log("restoreTransaction", "Throwable " + e);
			}
		}
		else {
			Logger.verbose("restoreTransaction() will not be called because there is active buying process");
		}
	}
}
