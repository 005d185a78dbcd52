package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * The app's billing callbacks; on failure the item may be null.
 */
public interface BillingListener {
    void onReceiveProductsResponse(Billing billing, ArrayList<String> items);

    void onPurchaseCompleted(Billing billing, PurchaseItem item, String answer);

    void onPurchaseFailed(Billing billing, PurchaseItem item, String answer);

    void onInboxItems(Billing billing, ArrayList<PurchaseItem> items);
}
