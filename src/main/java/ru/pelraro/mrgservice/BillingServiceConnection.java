package ru.pelraro.mrgservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {
    final GoogleBilling owner;

    BillingServiceConnection(GoogleBilling billingHelper) {
        owner = billingHelper;
    }

    /** callback for service connection, setting billingService in owner */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.billingService = IInAppBillingService.Stub.asInterface(service);
        if (owner.billingService != null) {
            owner.bindAttempts = 0;
        }

        owner.bound = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.billingService = null;
        owner.serviceConnection = null;
        owner.bound = false;
    }
}
