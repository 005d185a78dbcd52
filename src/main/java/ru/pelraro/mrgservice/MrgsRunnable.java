package ru.pelraro.mrgservice;

class MrgsRunnable implements Runnable {
    final DeviceInfo manager;

    MrgsRunnable(final DeviceInfo manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.fetchAdvertisingId();
    }
}
