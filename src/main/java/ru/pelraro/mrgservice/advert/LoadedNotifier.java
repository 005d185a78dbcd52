/*
 * Runnable posted to the main thread that tells the owner's slider listener its content is ready;
 * nothing happens when no listener is set.
 */
package ru.pelraro.mrgservice.advert;

class LoadedNotifier implements Runnable {

    final AdvertisingImpl owner;

    LoadedNotifier(AdvertisingImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.sliderListener != null) {
            owner.sliderListener.onReady();
        }
    }
}
