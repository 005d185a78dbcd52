/*
 * Handles Amazon in-app purchases through one shared instance: createForStore builds it and
 * registers an AmazonPurchasingListener with PurchasingService. The server's verdict on a receipt
 * arrives through sendRequest (failure) or sendRequestAsync (success). Both read the transaction
 * id from the response's POST section, stamp it on the cached PurchaseItem and pass the item to
 * the listener. Receipts are stored in the "amazon.receipt.preferences" shared preferences, keyed
 * by transaction id, and are removed once a purchase is fulfilled or the server rejects it. stop
 * asks the store for purchase updates.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AmazonBilling extends Billing {
    private BillingListener listener;

    private final Map<String, PurchaseItem> items = new ConcurrentHashMap<String, PurchaseItem>();

    private final long timeoutMillis = TimeUnit.MINUTES.toMillis(5);

    private long lastRestoreTime = 0;

    private static AmazonBilling instance;

    private final Map<String, List<Object>> pendingPurchases = new ConcurrentHashMap<String, List<Object>>();

    private AmazonBilling() {

    }

    /**
     * Synchronized so that concurrent first callers get the same instance and the purchasing
     * listener is registered only once.
     */
    public static synchronized AmazonBilling createForStore() {
        if (instance == null) {
            instance = new AmazonBilling();
            instance.registerListener();
        }
        return instance;
    }

    /**
     * Receipts are keyed by transaction id; apply() writes the removal in the background.
     */
    private static void removeReceipt(String id) {
        SharedPreferences pref = MRGService.getPreferences("amazon.receipt.preferences");
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(id);
        editor.apply();
    }


    /**
     * Checks only whether the Amazon IAP library can be loaded by name; it makes no store call.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    private static Context getContext() {
        return MRGService.getContext();
    }

    private void registerListener() {
        PurchasingService.registerListener(getContext(), new AmazonPurchasingListener(this));
    }

    /**
     * Returns null for a null, empty or unknown id. The null check is required because
     * ConcurrentHashMap rejects null keys.
     */
    public PurchaseItem getItem(String productId) {
        if (productId == null || productId.length() == 0) {
            return null;
        }
        if (items.containsKey(productId)) {
            return items.get(productId);
        }
        return null;
    }

    @Override
    void sendRequest(String answer, String productId, MRGSMap response) {
        PayLog.log("AmazonBilling ", "request fail for item: " + productId);
        // The transaction id stays null when there is no response or it has no POST.transactionId;
        // in that case no receipt is removed.
        String transactionId = null;
        Object tr;
        if (response != null) {
            tr = response.getFromPath("POST", "transactionId");
        } else {
            tr = null;
        }
        if (tr != null) {
            transactionId = tr.toString();
        }
        if (answer.startsWith("[SrvAns]") && transactionId != null) {
            //если это не сетевая проблема, а проблема на серверной части
            //инвалидируем чек, для того, чтобы больше его никогда не посылать
            removeReceipt(transactionId);
        }
        PayLog.getInstance().sendReport(answer);
        PurchaseItem item = getItem(productId);
        item.transactionId = transactionId;
        listener.onPurchaseFailed(this, item, answer);
    }


    @Override
    void sendRequestAsync(String answer, String productId, MRGSMap response) {
        PayLog.log("AmazonBilling ", "request success for item: " + productId);
        // Unlike sendRequest, this path reads response without a null check, so callers must pass
        // one.
        Object oTr = response.getFromPath("POST", "transactionId");
        String transactionId;
        if (oTr != null) {
            transactionId = oTr.toString();
        } else {
            transactionId = null;
        }
        // The store is told about fulfillment, and the receipt is dropped, only when a transaction
        // id is known; the listener is informed either way.
        if (transactionId != null) {
            // Уведомляем, что мы выдали покупку
            PurchasingService.notifyFulfillment(transactionId,
                    FulfillmentResult.FULFILLED);
            removeReceipt(transactionId);
        }
        PayLog.getInstance().flush();
        PurchaseItem item = getItem(productId);
        item.transactionId = transactionId;
        listener.onPurchaseCompleted(this, item, answer);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // запрашиваем не выданные покупки
        PurchasingService.getPurchaseUpdates(true);
    }
}
