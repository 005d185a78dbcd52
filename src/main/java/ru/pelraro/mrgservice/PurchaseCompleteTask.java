/*
 * Handles the data and signature returned for a finished purchase. It parses the purchase JSON,
 * matches it to the owner's cached item by productId, fills in the transaction fields, re-caches
 * the item and submits a receipt-check request as a metric. Null input or data that parses to null
 * is reported through owner.sendRequest. A missing item, receipt or purchaseState is reported
 * through owner.reportPurchaseResult. Each of these cases ends the task.
 */
package ru.pelraro.mrgservice;

class PurchaseCompleteTask implements Runnable {
	final CafeBazaarBilling owner;
	final String data;
	final String signature;
	final boolean test;
	
	PurchaseCompleteTask(CafeBazaarBilling owner, String data, String signature, boolean test) {
		this.owner = owner;
		this.data = data;
		this.signature = signature;
		this.test = test;
	}
	
	@Override
	public void run() {
		PayLog.log("purchaseComplete", "Data = " + data + " Signature = " + signature);
		
		MRGSMap purchaseInfo = null;
		
		// A value of -1 means no purchaseState was found, and it later sends the purchase down the
		// error path.
		int resultCode = -1;
		
		if(data == null || signature == null) {
			owner.sendRequest("[Billing] Ошибка при покупке data or signature is null", "", null);
			return;
		}
		
		purchaseInfo = MrgsJsonConverter.parseMap(data);
		
		PayLog.log("purchaseComplete", " Get purchaseInfo from " + data + " result " + purchaseInfo);
		
		if(purchaseInfo != null) {

			if (purchaseInfo.valueForKey("purchaseState") != null)
				resultCode = Integer.parseInt(purchaseInfo.valueForKey("purchaseState").toString());
			
			Logger.trace("purchaseData = " + data);
			Logger.trace("dataSignature = " + signature);
			Logger.trace("purchaseInfo = " + purchaseInfo);
			
			MRGSMap receiptMap = new MRGSMap();
			receiptMap.addObject("signature", signature);
			receiptMap.addObject("data", data);
			
			// The receipt is a JSON object that holds both the raw signature and the raw purchase
			// data.
			String receipt = MrgsJsonConverter.toJsonString(receiptMap);
			
			String sku = purchaseInfo.valueForKey("productId").toString();
			
			PurchaseItem item = owner.getCachedItem(sku);

			PayLog.logPurchase("purchaseComplete", "ResultCode = " + resultCode + " receipt = " + receipt, item);
			
			if(item == null || receipt == null || resultCode == -1) {
                String description = "[Billing] Ошибка при покупке item is " + (item == null ? "null for " + sku : "not null") + ", receipt is " + (receipt == null ? "null" : "not null") + " result code is " + resultCode;
                owner.reportPurchaseResult(description, item);
				return;
			}
			
			// The transaction id is built by buildPurchaseKey from the item's SKU and the parsed
			// purchase fields.
			String uniqueTransactionId = CafeBazaarBilling.buildPurchaseKey(item.sku, purchaseInfo);
			item.transactionId = uniqueTransactionId;
			item.resultCode = resultCode;
			item.purchaseToken = (String)purchaseInfo.get("purchaseToken");
			owner.cacheItem(item);
            RequestBuilder.BankCheckReceiptRequest request = new RequestBuilder.BankCheckReceiptRequest(test);

            Object priceObj = item.dictionary.get("price_amount_micros");
            Object localeObj = item.dictionary.get("price_currency_code");

            // When the item's dictionary has both price_amount_micros and price_currency_code, the
            // price is converted from micros: 1990000 times 0.000001 gives about 1.99. Otherwise
            // the item's price string is sent as is.
            if(priceObj != null && localeObj != null) {
                double subsMicro = Double.parseDouble(priceObj.toString());
                double subsPrice = subsMicro * 0.000001;
                request.setPriceAndLocale(subsPrice, localeObj.toString());
            }
            else {
                request.setPrice(item.price);
            }
            request.setLocalizedDescription(item.description);
            request.setLocalizedTitle(item.title);
            request.setProductIdentifier(item.sku);
            request.setTransactionReceipt(receipt);
            request.setTransactionId(item.transactionId);
            request.setBilling("bazaar");
            if (purchaseInfo.containsKey("developerPayload")) {
                request.setUserId(purchaseInfo.valueForKey("developerPayload").toString());
            }
            
            // A purchase with no orderId key is flagged as promo.
            if(!purchaseInfo.containsKey("orderId")) {
            	request.setPromo(true);
            }
            Logger.trace("billing params2Send = " + request.buildRequest());
            TransferManager.submitMetric(request);

			Logger.verbose("информация о товаре отправлена");
        }
		else {
			owner.sendRequest("[Billing] Ошибка при покупке item is null", "", null);
		}
	}

}
