/*
 * Pool task behind sendRequestAsync: fetches product details for the sku, possibly waiting on the
 * billing service, then passes the answer and the item to onConsumeFinished. The item is null if
 * the lookup failed.
 */
package ru.pelraro.mrgservice;

class ItemSuccessTask implements Runnable {

    final CafeBazaarBilling billing;
    final String itemId, answer;

    ItemSuccessTask(CafeBazaarBilling billing, String itemId, String answer) {
        this.billing = billing;
        this.itemId = itemId;
        this.answer = answer;
    }

    @Override
    public void run() {
        Logger.verbose("requestSuccess invoke in background itemId: " + itemId);
        PurchaseItem itemFromStore = billing.fetchProductInfo(itemId);
        billing.onConsumeFinished(answer, itemFromStore);
    }

}
