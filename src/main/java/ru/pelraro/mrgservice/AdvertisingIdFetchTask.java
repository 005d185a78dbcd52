/*
 * A Runnable that calls fetchAdvertisingId on the given DeviceInfo, so the fetch can be handed to
 * any thread.
 */
package ru.pelraro.mrgservice;

class AdvertisingIdFetchTask implements Runnable {
    final DeviceInfo manager;

    AdvertisingIdFetchTask(final DeviceInfo manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.fetchAdvertisingId();
    }
}
