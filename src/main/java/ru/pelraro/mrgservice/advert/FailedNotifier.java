/*
 * Runnable posted to the main thread that tells the owner's slider listener that loading failed;
 * nothing happens when no listener is set.
 */
package ru.pelraro.mrgservice.advert;

class FailedNotifier implements Runnable {

    final AdvertisingImpl owner;

    FailedNotifier(AdvertisingImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.sliderListener != null) {
            owner.sliderListener.onFailed();
        }
    }
}
