/*
 * Pool task behind sendRequest: fetches product details for the sku, then reports the answer as a
 * failed purchase, with a null item if the lookup fails.
 */
package ru.pelraro.mrgservice;

class ItemNotifyTask implements Runnable {

    final CafeBazaarBilling billing;
    final String itemId, answer;

    ItemNotifyTask(CafeBazaarBilling billing, String itemId, String answer) {
        this.billing = billing;
        this.itemId = itemId;
        this.answer = answer;
    }

    @Override
    public void run() {
        PurchaseItem itemFromStore = billing.fetchProductInfo(itemId);
        billing.reportPurchaseResult(answer, itemFromStore);
    }

}
