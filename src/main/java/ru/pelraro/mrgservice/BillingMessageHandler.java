package ru.pelraro.mrgservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class BillingMessageHandler implements Handler.Callback {
    final GoogleBilling billingHelper;

    BillingMessageHandler(GoogleBilling owner) {
        billingHelper = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case 1000: // product list received
                if (msg.obj != null && msg.obj instanceof ArrayList) {
                    ArrayList<String> items = (ArrayList<String>) msg.obj;

                    if (billingHelper.listener != null) {
                        billingHelper.listener.onReceiveProductsResponse(GoogleBilling.instance, items);
                    }

                    if (billingHelper.pendingRestore) {
                        billingHelper.stop();
                    }
                    return true;
                }
                break;
            case 1001: // buy item
                Intent intent = new Intent(MRGService.getContext(), BillingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PurchaseItem purchaseItem = null;
                if (msg.obj != null && msg.obj instanceof PurchaseItem) {
                    purchaseItem = (PurchaseItem) msg.obj;
                    intent.putExtra("sku", purchaseItem.sku);
                    billingHelper.pendingProductId = purchaseItem.sku;
                }
                PayLog.logPurchase("HANDLER_TYPE_BUY_ITEM", "Start Activity ", purchaseItem);

                MRGService.getContext().startActivity(intent);
                return true;
            case 1002: // purchase completed
                Object completed = msg.obj;
                Bundle completedData = msg.getData();

                if (completed != null && completed instanceof PurchaseItem && completedData != null && completedData.containsKey("answer")) {
                    PurchaseItem purchase = (PurchaseItem) completed;
                    String answer = completedData.getString("answer");

                    if (billingHelper.listener != null) {
                        billingHelper.listener.onPurchaseCompleted(GoogleBilling.instance, purchase, answer);
                    }

                    return true;
                }
                break;
            case 1003: // purchase failed, the item may be absent
                Object failed = msg.obj;
                Bundle failedData = msg.getData();

                if ((failed == null || failed instanceof PurchaseItem) && failedData != null && failedData.containsKey("answer")) {
                    PurchaseItem purchase = (PurchaseItem) failed;
                    String answer = failedData.getString("answer");

                    if (billingHelper.listener != null) {
                        billingHelper.listener.onPurchaseFailed(GoogleBilling.instance, purchase, answer);
                    }

                    return true;
                }
                break;
        } // switch
        return false;
    }
}
