// Stand-in for the Google Play Billing Library's BillingClient: a client of the store's catalogue
// and ownership records (com.android.vending.PlayStore); answers arrive through the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.PlayStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here. The Billing Library's build throws IllegalArgumentException
         * when no listener was set or when enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This always answers OK on the main looper and never reports a disconnect, unlike the
     * library, which binds to the Play Store's billing service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * skuType is ignored and readiness is not checked here. The library returns only purchases of
     * the requested type, and a disconnected code when the client is not connected.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        PlayStore store = PlayStore.get();
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject json : store.owned()) {
            purchases.add(new Purchase(json, store.signature(json)));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            JSONObject json = PlayStore.get().skuDetails(sku);
            if (json != null && json.optString("type").equals(params.getSkuType())) {
                details.add(new SkuDetails(json));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /**
     * Stands in for the store's purchase screen: the purchase ends unpaid (USER_CANCELED) unless
     * PlayStore.approveNextPurchase was called; either answer reaches onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        PlayStore store = PlayStore.get();
        String sku = params.getSkuDetails().getSku();
        if (store.skuDetails(sku) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase: " + sku);
        }
        for (JSONObject owned : store.owned()) {
            if (sku.equals(owned.optString("productId"))) {
                deliver(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + sku), null);
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        JSONObject json = store.buy(activity.getPackageName(), sku);
        Log.d("BillingClient", "launchBillingFlow: " + sku + (json == null ? " -> not paid" : " -> paid"));
        if (json == null) {
            deliver(new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase was not paid"), null);
        } else {
            deliver(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(new Purchase(json, store.signature(json))));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final boolean consumed = PlayStore.get().consume(params.getPurchaseToken());
        main.post(() -> responseListener.onConsumeResponse(consumed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user"), params.getPurchaseToken()));
    }

    private void deliver(final BillingResult result, final List<Purchase> purchases) {
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
    }
}
