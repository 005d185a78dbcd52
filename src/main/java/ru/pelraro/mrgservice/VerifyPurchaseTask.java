/*
 * Runs on the thread pool to check a Samsung purchase receipt. It parses the receipt JSON,
 * requires the mPaymentId and mPurchaseId fields, records the purchase with MRGService and queues
 * a BankCheckReceipt request through TransferManager. Every failure goes to the manager's
 * sendRequest with a message starting '[Billing]', so the purchase stays in the pending store.
 */
package ru.pelraro.mrgservice;

class VerifyPurchaseTask implements Runnable {
    final SamsungBillingManager manager;
    final String receipt;
    final PurchaseItem item;

    VerifyPurchaseTask(SamsungBillingManager samsungBillingManager, String purchaseReceipt, PurchaseItem purchaseItem) {
        manager = samsungBillingManager;
        receipt = purchaseReceipt;
        item = purchaseItem;
    }

    @Override
    public void run() {
        PayLog.log("SamsungBilling ", "verify purchase on server");
        // A null or empty receipt skips everything and falls through to the empty-answer failure
        // at the end.
        if (receipt != null && receipt.length() != 0) {
            MRGSMap response = MrgsJsonConverter.parseMap(receipt);
            MRGSMap product = new MRGSMap();
            product.put("localizedDescription", item.description);
            product.put("localizedTitle", item.title);
            product.put("price", item.price);
            product.put("productIdentifier", item.sku);
            MRGSMap request = new MRGSMap();
            MRGSMap getParams = new MRGSMap();
            getParams.put("action", "BankCheckReceipt");
            getParams.put("sq", item.sku);
            request.put("GET", getParams);

            // The payment id must be present before the item is changed in any way.
            if (!response.containsKey("mPaymentId")) {
                manager.sendRequest("[Billing] Ответ сервера Samsung не содержал поля 'mPaymentId'", item.sku, null);
                return;
            }

            // The item's transactionId is set before mPurchaseId is checked, so it stays set even
            // when that check fails.
            item.transactionId = response.valueForKey("mPaymentId").toString();
            if (!response.containsKey("mPurchaseId")) {
                manager.sendRequest("[Billing] Ответ сервера Samsung не содержал поля 'mPurchaseId'", item.sku, null);
                return;
            }

            // A negative price from SamsungPriceStore is replaced by 1.0 before tracking, so -1
            // becomes 1.0.
            double price = SamsungPriceStore.getInstance().getPrice(SamsungBillingManager.sessionKey, item.sku);
            if (price < 0.0) {
                price = 1.0;
            }

            // Tracking happens here, before the server request is queued, so it does not wait for
            // the server's check.
            MRGService.getInstance().trackUsdPurchase(item, receipt, price);
            MRGSMap postParams = new MRGSMap();
            // The server gets mPurchaseId as transactionReceipt and the sku as
            // transactionIdentifier. transactionId carries mPaymentId.
            postParams.put("transactionReceipt", response.valueForKey("mPurchaseId").toString());
            postParams.put("transactionIdentifier", item.sku);
            postParams.put("transactionId", item.transactionId);
            postParams.put("product", product);
            postParams.put("platform", "Android");
            postParams.put("billing", "samsung");

            // verifyUrl is optional and is sent only when the receipt contains it.
            if (response.containsKey("mVerifyUrl")) {
                postParams.put("verifyUrl", response.valueForKey("mVerifyUrl").toString());
            }

            request.put("POST", postParams);
            MRGSMap sendingParams = new MRGSMap();
            // SEND_NOW and SECURE are passed to TransferManager as flags under SENDING_PARAMS,
            // next to the GET and POST sections.
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            request.put("SENDING_PARAMS", sendingParams);
            TransferManager.send(request);
            return;
        }

        manager.sendRequest("[Billing] Ответ сервера Samsung был пустым", item.sku, null);
    }
}
