package ru.pelraro.mrgservice;

import android.util.Pair;

import java.util.ArrayList;

class RestoreTransactionRunnable implements Runnable {
    final GoogleBilling billingHelper;

    RestoreTransactionRunnable(GoogleBilling owner) {
        billingHelper = owner;
    }

    @Override
    public void run() {
        if (billingHelper.billingService == null) {
            Logger.error("Error:_mService is null! Can`t bind service");
            return;
        }
        if (billingHelper.items.isEmpty()) {
            // products info must be loaded before restoring
            Logger.verbose("restoreTransaction must be called after getProductsInfoWithTypes");
            return;
        }

        long startTime = MrgUtils.getLongPref("BUYING_PROCESS_START_TIME", 0);
        if (System.currentTimeMillis() <= startTime + 30000L) {
            Logger.verbose("restoreTransaction() will not be called because there is active buying process");
            return;
        }

        final Pair<ArrayList<String>, ArrayList<String>> inappResult = billingHelper
                .restorePurchases("inapp");
        final Pair<ArrayList<String>, ArrayList<String>> subsResult = billingHelper
                .restorePurchases("subs");

        final ArrayList<String> ownedSkusFinal = new ArrayList<String>(inappResult.first.size()
                + subsResult.first.size());
        final ArrayList<String> purchaseDataFinal = new ArrayList<String>(inappResult.second.size()
                + subsResult.second.size());
        ownedSkusFinal.addAll(inappResult.first);
        ownedSkusFinal.addAll(subsResult.first);
        purchaseDataFinal.addAll(inappResult.second);
        purchaseDataFinal.addAll(subsResult.second);

        for (int i = 0; i < ownedSkusFinal.size(); i++) {
            String strPurchaseData = ownedSkusFinal.get(i);
            String sign = purchaseDataFinal.get(i);
            billingHelper.onPurchaseData(strPurchaseData, sign);
        }
    }
}
