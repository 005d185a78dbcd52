/*
 * After Samsung login finishes, reloads the purchases stored as pending for the current user and
 * registers and verifies each one with the billing manager again.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.List;

class RestoreTransactionsListener implements SamsungBillingManager.LoginCallback {
    final SamsungBillingManager billing;

    RestoreTransactionsListener(SamsungBillingManager billing) {
        this.billing = billing;
    }

    @Override
    public void onLoginFinished() {
        final String userId = UserManager.getInstance().getCurrentUserId();
        if (userId != null && userId.length() != 0) {
            final List<PurchaseItem> pendingTransactions = new ArrayList<PurchaseItem>();
            // Fills pendingTransactions and returns the validation ids; item i is paired with id
            // i, so both lists must have the same order and length.
            final List<String> validationIds = PendingPurchaseStore.getInstance().loadPendingPurchases(pendingTransactions, userId);

            for (int i = 0; i<pendingTransactions.size(); i++) {
                final PurchaseItem item = pendingTransactions.get(i);
                // Keyed by sku, so a later pending item with the same sku replaces the earlier one
                // in the map, although each item is still verified.
                billing.purchases.put(item.sku, item);
                billing.verifyPurchase(item, validationIds.get(i));
            }
        } else {
            Logger.error("Samsung IAP: Cannot restore transaction because userId is null");
        }
    }
}
