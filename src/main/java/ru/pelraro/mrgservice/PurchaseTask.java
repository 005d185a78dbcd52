/*
 * Runs on the thread pool to turn one Google Play purchase (JSON data plus signature) into a
 * receipt-check request for the server. It parses the data, loads product details through
 * GoogleBilling.fetchProductInfo, and reports the purchase to the tracker. It then fills a
 * BankCheckReceiptRequest with price, texts, receipt, transaction id and user data, and submits it
 * through TransferManager. Early failures go back through billing.sendRequest or
 * billing.notifyFailure, and the server's answer is not awaited here.
 */
package ru.pelraro.mrgservice;

class PurchaseTask implements Runnable {
    final GoogleBilling billing;

    final String data;

    final String signature;

    /**
     * Passed into BankCheckReceiptRequest: true from purchase() and false from onPurchaseData().
     */
    final boolean autoConsume;

    PurchaseTask(GoogleBilling billing, String data, String signature, boolean autoConsume) {
        this.billing = billing;
        this.data = data;
        this.signature = signature;
        this.autoConsume = autoConsume;
    }

    @Override
    public void run() {
        PayLog.log("purchaseComplete", "Data = " + data + " Signature = " + signature);
        // An empty product id makes GoogleBilling report the failure with a null item.
        if (data == null || signature == null) {
            billing.sendRequest("[Billing] Ошибка при покупке data or signature is null", "", null);
            return;
        }
        MRGSMap purchaseInfo;
        purchaseInfo = MrgsJsonConverter.parseMap(data);

        PayLog.log("purchaseComplete", " Get purchaseInfo from " + data + " result " + purchaseInfo);
        if (purchaseInfo == null) {
            billing.sendRequest("[Billing] Ошибка при покупке item is null", "", null);
            return;
        }
        Object oCode = purchaseInfo.valueForKey("purchaseState");
        // -1 marks a missing purchaseState and is rejected below.
        int resultCode = -1;
        if (oCode != null) {
            resultCode = Integer.parseInt(oCode.toString());
        }
        Logger.trace("purchaseData = " + data);
        Logger.trace("dataSignature = " + signature);
        Logger.trace("purchaseInfo = " + purchaseInfo);
        // The receipt is a JSON object holding the raw signature and data strings.
        String receipt = MrgsJsonConverter.toJsonString(new MRGSMap().addObject("signature", signature).addObject("data", data));
        String productId = purchaseInfo.valueForKey("productId").toString();
        // May block on a service bind wait and a remote call, which is acceptable on a pool
        // thread.
        PurchaseItem item = billing.fetchProductInfo(productId);
        MRGService.getInstance().getMyTracker().trackPurchase(item != null ? item.originalJson : null, data, signature);
        PayLog.logPurchase("purchaseComplete", "ResultCode = " + resultCode + " receipt = " +  receipt, item);
        if (item == null || receipt == null || resultCode == -1) {
            billing.notifyFailure("[Billing] Ошибка при покупке item is " + (item == null ? "null for " + productId : "not null") + ", receipt is " + (receipt == null ?  "null" : "not null") + " result code is " + resultCode, item, false);
            return;
        }
        item.transactionId = GoogleBilling.computeOrderId(item.sku, purchaseInfo);
        item.resultCode = resultCode;
        RequestBuilder.BankCheckReceiptRequest bankRequest = new RequestBuilder.BankCheckReceiptRequest(autoConsume);
        Object priceMicros = item.dictionary.get("price_amount_micros");
        Object currencyCode = item.dictionary.get("price_currency_code");
        // Micros are converted to units, for example 990000 × 1e-06 = 0.99, together with the
        // currency code; otherwise the item's price field is used.
        if (priceMicros != null && currencyCode != null) {
            bankRequest.setPriceAndLocale(Double.parseDouble(priceMicros.toString()) * 1e-06, currencyCode.toString());
        } else {
            bankRequest.setPrice(item.price);
        }
        bankRequest.setLocalizedDescription(item.description);
        bankRequest.setLocalizedTitle(item.title);
        bankRequest.setProductIdentifier(item.sku);
        bankRequest.setTransactionReceipt(receipt);
        bankRequest.setTransactionId(item.transactionId);
        bankRequest.setBilling("google");
        if (purchaseInfo.containsKey("developerPayload")) {
            // вытаскиваем ID юзера, который запросил покупку
            String userId;
            String developerPayload = null;
            // The payload is either a JSON map holding userId and developerPayload, or a plain
            // string taken as the user id.
            MRGSMap payload = MrgsJsonConverter.parseMap((String)purchaseInfo.get("developerPayload"));
            if (payload != null) {
                userId = (String)payload.get("userId");
                developerPayload = (String)payload.get("developerPayload");
            } else {
                userId = (String)purchaseInfo.get("developerPayload");
            }
            // The user id is sent only for "cons" items.
            if (item.type.equals("cons")) {
                bankRequest.setUserId(userId);
            }
            if (developerPayload != null) {
                bankRequest.setDeveloperPayload(developerPayload);
                item.developerPayload = developerPayload;
            }
        } else {
            // Without a payload, the current user's userId is sent only when their slot is greater
            // than 0.
            MRGSMap user = UserManager.getInstance().getCurrentUser();
            boolean addUserID = (user != null) && (user.objectForKey("slot") != null) && (Integer.parseInt(user.objectForKey("slot").toString()) > 0);
            if (addUserID) {
                Object userId = user.objectForKey("userId");
                if (userId != null) {
                    bankRequest.setUserId(userId.toString());
                }
            }
        }
        // A purchase without an orderId is flagged as promo.
        if (!purchaseInfo.containsKey("orderId")) {
            bankRequest.setPromo(true);
        }
        bankRequest.setProductType(item.type);
        Logger.trace("billing params2Send = " + bankRequest.buildRequest());
        TransferManager.submitMetric(bankRequest);
        Logger.verbose("информация о товаре отправлена");
    }

}
