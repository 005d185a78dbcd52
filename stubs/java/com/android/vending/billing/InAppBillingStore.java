// Stand-in for the Play Store app's in-app billing v3 service (what binds for
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending), over the
// same catalogue and owned purchases as the Billing Library stand-in (PlayStore).
package com.android.vending.billing;

import android.os.Bundle;

import com.android.vending.PlayStore;

import java.util.ArrayList;

import org.json.JSONObject;

public class InAppBillingStore extends IInAppBillingService.Stub {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = PlayStore.get().skuDetails(sku);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * The app's owned purchases of this type, all on one page.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        PlayStore store = PlayStore.get();
        for (JSONObject purchase : store.owned()) {
            JSONObject product = store.skuDetails(purchase.optString("productId"));
            if (purchase.optString("packageName").equals(packageName) && product != null && product.optString("type").equals(type)) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add(store.signature(purchase));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return PlayStore.get().consume(purchaseToken) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
