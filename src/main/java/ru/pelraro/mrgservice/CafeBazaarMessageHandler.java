package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * CafeBazaarBilling's result messages: arg1 1002 success, 1003 failure (the item may be absent).
 */
class CafeBazaarMessageHandler implements Handler.Callback {
    final CafeBazaarBilling billing;

    CafeBazaarMessageHandler(CafeBazaarBilling owner) {
        billing = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        if ((msg.obj != null && !(msg.obj instanceof PurchaseItem)) || bundle == null || !bundle.containsKey("answer")) {
            return false;
        }
        PurchaseItem purchase = (PurchaseItem) msg.obj;
        String answer = bundle.getString("answer");
        switch (msg.arg1) {
            case 1002: // purchase completed
                if (purchase != null && billing.listener != null) {
                    billing.listener.onPurchaseCompleted(CafeBazaarBilling.instance, purchase, answer);
                }
                return purchase != null;
            case 1003: // purchase failed
                if (billing.listener != null) {
                    billing.listener.onPurchaseFailed(CafeBazaarBilling.instance, purchase, answer);
                }
                return true;
        }
        return false;
    }
}
