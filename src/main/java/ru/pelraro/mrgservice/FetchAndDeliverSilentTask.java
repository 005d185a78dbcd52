/*
 * Runnable that fetches product info for key from the GoogleBilling owner and passes it, with
 * name, to notifyFailure, with false as the third argument.
 */
package ru.pelraro.mrgservice;

class FetchAndDeliverSilentTask implements Runnable {
    final GoogleBilling owner;
    final String key;
    final String name;

    FetchAndDeliverSilentTask(GoogleBilling googleBilling, String key, String name) {
        this.owner = googleBilling;
        this.key = key;
        this.name = name;
    }

    @Override
    public void run() {
        this.owner.notifyFailure(this.name, this.owner.fetchProductInfo(this.key), false);
    }
}
