/*
 * Runnable that fetches product info for key from the GoogleBilling owner and hands the resulting
 * PurchaseItem, with name, to notifySuccess on whichever thread runs it.
 */
package ru.pelraro.mrgservice;

class FetchAndDeliverTask implements Runnable {
    final GoogleBilling owner;
    final String key;
    final String name;

    FetchAndDeliverTask(GoogleBilling googleBilling, String key, String name) {
        this.owner = googleBilling;
        this.key = key;
        this.name = name;
    }

    @Override
    public void run() {
        PurchaseItem item = this.owner.fetchProductInfo(this.key);
        this.owner.notifySuccess(this.name, item);
    }
}
