/*
 * Binds the billing service to its owning CafeBazaarBilling. On connect it writes the owner's
 * service field, and on disconnect it clears that field along with the owner's connection.
 */
package ru.pelraro.mrgservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class CafeBazaarServiceConnection implements ServiceConnection {

	final CafeBazaarBilling owner;

	CafeBazaarServiceConnection(CafeBazaarBilling owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.service = IInAppBillingService.Stub.asInterface(service);
		// A successful bind resets the owner's retry counter.
		if(owner.service != null)
			owner.connectAttempts = 0;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.service  = null;
		owner.serviceConnection = null;
	}
}
