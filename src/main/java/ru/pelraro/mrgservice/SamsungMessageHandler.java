/*
 * Dispatches Samsung billing messages by their arg1 code to the billing manager's paymentClient or
 * statusListener, or to the log. Purchase results carry the PurchaseItem in obj and extra strings
 * in the data Bundle, and error codes travel in arg2. Every message returns false, so the
 * Handler's own handleMessage still runs afterwards.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;

class SamsungMessageHandler implements Handler.Callback {
    final SamsungBillingManager billing;

    SamsungMessageHandler(SamsungBillingManager billing) {
        this.billing = billing;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Without a paymentClient every message is dropped, including the log-only and status
        // codes.
        if (billing.paymentClient == null) {
            // Nothing to handle without a payment client
            return false;
        }

        switch (msg.arg1) {
            case 1002: // API error
                Logger.error(String.format(Locale.US, "Samsung Error %d: %s", msg.arg2, msg.obj != null ? msg.obj.toString() : ""));
                break;
            case 1006: // inbox purchase items
                // obj is cast unchecked to a list of PurchaseItem, so the sender must put exactly
                // that type there.
                billing.paymentClient.onInboxItems(SamsungBillingManager.instance, (ArrayList<PurchaseItem>) msg.obj);
                break;
            case 1008: // purchase success
                String answer = "";
                if (msg.getData() != null) {
                    // getString returns null when the bundle has no "answer" key, so answer can
                    // end up null despite the empty default.
                    answer = msg.getData().getString("answer");
                }

                billing.paymentClient.onPurchaseCompleted(SamsungBillingManager.instance, (PurchaseItem) msg.obj, answer);
                break;
            case 1005: // IAP error
                PayLog.log("SamsungBilling ", "HANDLER_IAP_ERROR: " + msg.arg2);

                if (billing.statusListener != null) {
                    // arg2 is read as bits: a clear bit 0 makes the first argument true and a
                    // clear bit 1 makes the second true; for example, arg2 = 2 gives (true,
                    // false).
                    billing.statusListener.onStatusChanged((msg.arg2 & 1) == 0, (msg.arg2 & 2) == 0);
                }
                break;
            case 1010: // user canceled
                billing.paymentClient.onPurchaseFailed(SamsungBillingManager.instance, (PurchaseItem) msg.obj, "User cancel");
                break;
            case 1009: // purchase error result
                String errorString = "";
                if (msg.getData() != null) {
                    errorString = msg.getData().getString("error_string");
                }

                billing.paymentClient.onPurchaseFailed(SamsungBillingManager.instance, (PurchaseItem) msg.obj, String.format(Locale.US, "", msg.arg2, errorString));
                break;
            case 1000:
                Logger.verbose("Samsung IAP init success");
                break;
            case 1003:
                Logger.verbose("Samsung login success");
                break;
            case 1004:
                Logger.verbose("Samsung login error");
                break;
            case 1001: // connection check
                if (billing.statusListener != null) {
                    // obj must be a String here, or the cast fails.
                    billing.statusListener.onError((String) msg.obj);
                }
                break;
        }

        return false;
    }
}
