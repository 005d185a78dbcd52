/*
 * A one-shot broadcast receiver for the Samsung login result. It unregisters itself on the first
 * broadcast, sends a status code to the billing manager's handler and, on success only, notifies
 * the optional LoginCallback.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class SamsungLoginReceiver extends BroadcastReceiver {
    final SamsungBillingManager billing;
    final SamsungBillingManager.LoginCallback listener;

    SamsungLoginReceiver(SamsungBillingManager billing, SamsungBillingManager.LoginCallback listener) {
        super();
        this.billing = billing;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistering first means the receiver handles only one broadcast.
        context.unregisterReceiver(this);
        final Message msg = new Message();

        if ("mrgs.samsung.ipa.login.success".equals(intent.getAction())) {
            // 1003 and 1004 are the login success and error codes that SamsungMessageHandler logs.
            msg.arg1 = 1003;
            billing.handler.sendMessage(msg);
            if (listener != null) {
                listener.onLoginFinished();
            }
        } else if ("mrgs.samsung.ipa.login.error".equals(intent.getAction())) {
            msg.arg1 = 1004;
            billing.handler.sendMessage(msg);
        }
    }
}
