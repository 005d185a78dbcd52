/*
 * Owns one Google Play BillingClient for in-app products and turns its results into activity
 * dispatch calls. SKU details from querySkuDetails are cached by SKU for launchBillingFlow.
 * Purchases from the update listener or from queryPurchases are kept by order id until
 * consumePurchase succeeds and PurchaseConsumeListener removes them. Client use goes through
 * clientLock. When the client is not ready, querySkuDetails, launchBillingFlow and consumePurchase
 * report an error and reconnect through connect, which the connecting flag holds to one attempt
 * until setup finishes or the service disconnects.
 */
package com.briravio;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// BillingClientLifecycle is wrapper around the Google BillingClient.
// It provides simplified in-app billing operations: obtaining SKU details, launching billing
// flows, handling purchases and consuming orders.
// It produces callbacks to dispatch
//  * fetched products
//  * billing flow errors
//  * purchase state
//  * consuming operations result
//
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Replaced on each connect; read only under clientLock.
     */
    private BillingClient billingClient;
    /**
     * Guards billingClient and connecting; the two maps are locked on themselves instead.
     */
    private final Object clientLock = new Object();
    /**
     * Set before startConnection and cleared by onBillingSetupFinished or
     * onBillingServiceDisconnected; while it is true, connect returns at once.
     */
    private boolean connecting = false;
    /**
     * Filled by onSkuDetailsResponse and read by launchBillingFlow; entries are overwritten, never
     * removed.
     */
    private final Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    /**
     * Package-visible so PurchaseConsumeListener can remove consumed orders; synchronize on the
     * map itself when touching it.
     */
    final Map<String, Purchase> purchasesByOrderId = new HashMap<>();

    final MainActivity activity;

    public BillingClientLifecycle(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    void create() {
        Log.d("BillingClientLifecycle", "create");
        connect("create");
    }

    /**
     * Tears down any old client and builds a fresh one with this object as both purchase listener
     * and setup listener; the reason string only goes to the log.
     */
    private void connect(String reason) {
        synchronized (clientLock) {
            if (connecting)
                return;

            connecting = true;

            // Ending the previous client first keeps a single live connection.
            if (billingClient != null)
                billingClient.endConnection();

            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            // A newly built client is normally not ready, so this starts the asynchronous
            // connection whose outcome arrives in onBillingSetupFinished.
            if (!billingClient.isReady()) {
                Log.d("BillingClientLifecycle", reason + ": -> connecting");
                billingClient.startConnection(this);
            } else {
                Log.w("BillingClientLifecycle", reason + ": is ready");
            }
        }
    }

    /**
     * Only ends a ready client; the reference is kept, and a later connect replaces it.
     */
    void destroy() {
        Log.d("BillingClientLifecycle", "destroy");

        synchronized (clientLock) {
            if (billingClient != null && billingClient.isReady()) {
                Log.d("BillingClientLifecycle", "client is ready -> disconnecting");
                billingClient.endConnection();
            }
        }
    }

    /**
     * Formats whole cents in the device locale with the given currency, e.g. 199 and "USD" give
     * 1.99, shown as "$1.99" in a US English locale. Any failure, such as an unknown ISO code, is
     * logged and yields an empty string.
     */
    public String formatPrice(int priceCents, String currencyIsoCode) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(currencyIsoCode));
            // convert from cents to usual units
            return format.format(priceCents / 100.0);
        } catch (Exception e) {
            Log.e("BillingClientLifecycle", "formatPrice: cents=" + priceCents + " currency=" + currencyIsoCode, e);
            return "";
        }
    }

    private SkuDetails getSkuDetails(String sku) {
        synchronized (skuDetailsCache) {
            return skuDetailsCache.get(sku);
        }
    }

    private Purchase getPurchase(String orderId) {
        synchronized (purchasesByOrderId) {
            return purchasesByOrderId.get(orderId);
        }
    }

    /**
     * No separator follows message, so callers end it with ": " or pass an empty string.
     */
    String formatResult(String message, BillingResult result) {
        return message + "code=" + result.getResponseCode() + " msg=" + result.getDebugMessage();
    }

    /**
     * Appends the SKUs comma-separated after message, e.g. [a, b] gives "querySkuDetails: a, b";
     * an empty list leaves message unchanged.
     */
    private String joinSkus(String message, List<String> skus) {
        StringBuilder builder = new StringBuilder(message);

        boolean first = true;

        for (String sku : skus) {
            if (!first)
                builder.append(", ");
            first = false;
            builder.append(sku);
        }

        return builder.toString();
    }

    /**
     * Every order error, including those from the consume callback, goes out as a consume error
     * prefixed with the order id.
     */
    void reportOrderError(String orderId, String message) {
        String description = "order(" + orderId + ") error: " + message;
        activity.dispatchIapConsumeError(description);
    }

    //
    // Purchases methods
    //

    void consumePurchase(String orderId) {
        // Checks run before the client is touched, so unknown or non-PURCHASED orders fail without
        // reconnecting; a started consume finishes in PurchaseConsumeListener.
        Log.d("BillingClientLifecycle", "consumePurchase: orderId=" + orderId);

        final Purchase purchase = getPurchase(orderId);

        if (purchase == null) {
            Log.e("BillingClientLifecycle", "consumePurchase: purchase not found");
            reportOrderError(orderId, "purchase not found");
            return;
        }

        // Pending purchases are refused here and stay in the map.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.e("BillingClientLifecycle", "consumePurchase: unexpected state " + purchase.getPurchaseState());
            reportOrderError(orderId, "unexpected state " + purchase.getPurchaseState());
            return;
        }

        // Only the readiness check and the async call hold the lock; the fallback below runs after
        // it is released.
        synchronized (clientLock) {
            if (billingClient.isReady()) {
                final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.consumeAsync(consumeParams, new PurchaseConsumeListener(this, orderId, purchase));
                return;
            }
        }

        // Nothing retries the consume after reconnecting; the caller has to call it again.
        Log.w("BillingClientLifecycle", "consumePurchase: client is not ready");
        reportOrderError(orderId, "client is not ready");
        connect("consumePurchase");
    }

    /**
     * Serializes every stored purchase, pending ones included, as {"purchases":[...]}. The receipt
     * field is itself a JSON string holding the signed data and signature, so readers parse it
     * twice.
     */
    String getPendingPurchasesJson() {

        try {
            JSONArray purchasesArray = new JSONArray();

            synchronized (purchasesByOrderId) {
                for (Purchase purchase : purchasesByOrderId.values()) {
                    JSONObject purchaseObj = new JSONObject();
                    purchaseObj.put("productId", purchase.getSku());
                    purchaseObj.put("purchaseId", purchase.getOrderId());
                    purchaseObj.put("purchaseToken", purchase.getPurchaseToken());
                    purchaseObj.put("purchaseTime", purchase.getPurchaseTime());
                    purchaseObj.put("acknowledged", purchase.isAcknowledged());
                    purchaseObj.put("state", purchaseStateName(purchase));

                    JSONObject receiptObj = new JSONObject();
                    receiptObj.put("signedData", purchase.getOriginalJson());
                    receiptObj.put("signature", purchase.getSignature());
                    purchaseObj.put("receipt", receiptObj.toString());

                    purchasesArray.put(purchaseObj);
                }
            }

            JSONObject descriptionObj = new JSONObject();
            descriptionObj.put("purchases", purchasesArray);

            return descriptionObj.toString();
        }
        catch (JSONException e)
        {
            Log.e("BillingClientLifecycle", "getPendingPurchases", e);
            // The fallback keeps the same shape with an empty array, so readers still find a
            // purchases key.
            return "{\"error\": \"failed to build json\", \"purchases\": []}";
        }
    }

    /**
     * Maps the billing state to a lowercase name; any other state gives unknown.
     */
    private String purchaseStateName(Purchase purchase) {
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PENDING:
                return "pending";
            case Purchase.PurchaseState.PURCHASED:
                return "purchased";
            default:
                return "unknown";
        }
    }

    /**
     * Merges purchases into the order map keyed by order id, so a repeated report replaces the
     * earlier entry, then sends one update notification that carries no data.
     */
    private void handlePurchases(List<Purchase> purchases, String source) {
        // A null list that came with an OK result is reported as a purchase error.
        if (purchases == null) {
            Log.e("BillingClientLifecycle", source + ": result is OK but purchases are null");
            activity.dispatchIapPurchaseError("result is OK but purchases are null");
            return;
        }

        Log.d("BillingClientLifecycle", source + ": code=OK");

        synchronized (purchasesByOrderId) {
            for (Purchase purchase : purchases) {
                Log.d("BillingClientLifecycle", source + ": sku=" + purchase.getSku());
                purchasesByOrderId.put(purchase.getOrderId(), purchase);
            }
        }

        activity.dispatchIapPurchasesUpdate();
    }

    /**
     * Synchronous query of owned in-app purchases; unlike the other calls, it neither reports an
     * error nor reconnects when the client is not ready.
     */
    public void queryPurchases() {
        Log.d("BillingClientLifecycle", "queryPurchases");

        final Purchase.PurchasesResult result;

        synchronized (clientLock) {
            if (billingClient.isReady()) {
                result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            } else {
                Log.w("BillingClientLifecycle", "queryPurchases: client is not ready");
                return;
            }
        }

        // A non-OK result is only logged.
        if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClientLifecycle", formatResult("queryPurchases: ", result.getBillingResult()));
            return;
        }

        handlePurchases(result.getPurchasesList(), "queryPurchases");
    }

    /**
     * Requests details of the given in-app SKUs. The result is delivered to
     * onSkuDetailsResponse; if the client is not ready an error is dispatched and
     * a reconnection is started.
     */
    public void querySkuDetails(final List<String> skuList) {
        Log.d("BillingClientLifecycle", joinSkus("querySkuDetails: ", skuList));

        synchronized (clientLock) {
            if (billingClient.isReady()) {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.INAPP)
                        .setSkusList(skuList)
                        .build();

                billingClient.querySkuDetailsAsync(params, this);
                return;
            }
        }

        Log.w("BillingClientLifecycle", "querySkuDetails: client is not ready -> error");
        activity.dispatchIapSkuDetailsError("client is not ready");

        connect("querySkuDetails");
    }

    /**
     * Produces {"products":[...]} with one object per SKU; amounts are in micros, e.g. a price of
     * 1.99 is 1990000.
     */
    private String buildSkuDetailsJson(List<SkuDetails> skuDetailsList) throws JSONException {
        JSONArray productsArray = new JSONArray();

        for (SkuDetails details : skuDetailsList) {
            JSONObject productObj = new JSONObject();
            productObj.put("id", details.getSku());
            productObj.put("originalPriceString", details.getOriginalPrice());
            productObj.put("originalPriceMicros", details.getOriginalPriceAmountMicros());
            productObj.put("priceString", details.getPrice());
            productObj.put("priceMicros", details.getPriceAmountMicros());
            productObj.put("currencyCode", details.getPriceCurrencyCode());
            productsArray.put(productObj);
        }

        JSONObject descriptionObj = new JSONObject();
        descriptionObj.put("products", productsArray);

        return descriptionObj.toString();
    }

    /**
     * Launches the purchase UI for a SKU whose details were fetched before.
     *
     * @param sku sku (from Google Play Console) of the in app item to be purchased.
     */
    public void launchBillingFlow(String sku) {
        Log.d("BillingClientLifecycle", "launchBillingFlow: " + sku);

        // Only SKUs cached by an earlier successful querySkuDetails can be bought.
        SkuDetails skuDetails = getSkuDetails(sku);

        if (skuDetails == null) {
            Log.e("BillingClientLifecycle", "launchBillingFlow: uknown sku" + sku);
            activity.dispatchIapPurchaseError("unknown sku: " + sku);
            return;
        }

        final BillingResult billingResult;

        synchronized (clientLock) {
            if (billingClient.isReady()) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // This result only says whether the flow could start; the purchase itself arrives
                // in onPurchasesUpdated.
                billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                Log.w("BillingClientLifecycle", "launchBillingFlow: client is not ready");
                activity.dispatchIapPurchaseError("client is not ready");

                connect("launchBillingFlow");
                return;
            }
        }

        // Cancel and error here mean the UI did not run; OK waits for onPurchasesUpdated.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Log.d("BillingClientLifecycle", "launchBillingFlow: code=OK msg=" + billingResult.getDebugMessage());
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d("BillingClientLifecycle", "launchBillingFlow: code=USER_CANCELED msg=" + billingResult.getDebugMessage());
                activity.dispatchIapPurchaseCancelled();
                break;

            default:
                Log.e("BillingClientLifecycle", formatResult("launchBillingFlow: ", billingResult));
                activity.dispatchIapPurchaseError(formatResult("", billingResult));
        }
    }

    //
    // Listeners
    //

    /**
     * Called by the billing client when purchases change.
     *
     * @param billingResult The billing result, which contains a detailed status code.
     * @param purchases     List of purchases returned from the library.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        // Cancel is checked before the generic non-OK branch so it gets its own dispatch.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("BillingClientLifecycle", "onPurchasesUpdated: code=USER_CANCELED msg=" + billingResult.getDebugMessage());
            activity.dispatchIapPurchaseCancelled();
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClientLifecycle", formatResult("onPurchasesUpdated: ", billingResult));
            activity.dispatchIapPurchaseError(formatResult("", billingResult));
            return;
        }

        // A successful update takes the same merge path as queryPurchases.
        handlePurchases(purchases, "onPurchasesUpdated");
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Only the debug message is dispatched, without the response code.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClientLifecycle", formatResult("onSkuDetailsResponse: ", billingResult));
            activity.dispatchIapSkuDetailsError(billingResult.getDebugMessage());
            return;
        }

        if (skuDetailsList == null) {
            Log.e("BillingClientLifecycle", "onSkuDetailsResponse: skuDetailsList is null");
            activity.dispatchIapSkuDetailsError("skuDetailsList is null");
            return;
        }

        Log.d("BillingClientLifecycle", "onSkuDetailsResponse: OK");

        // store as fast as possible
        synchronized (skuDetailsCache) {
            for (SkuDetails details : skuDetailsList) {
                Log.d("BillingClientLifecycle", "onSkuDetailsResponse: sku=" + details.getSku());
                skuDetailsCache.put(details.getSku(), details);
            }
        }

        // notify activity
        try {
            // The cache has already been updated even if building the JSON fails below.
            String skuDetailsJson = buildSkuDetailsJson(skuDetailsList);
            activity.dispatchIapSkuDetailsResult(skuDetailsJson);
        }
        catch (JSONException e)
        {
            Log.e("BillingClientLifecycle", "onSkuDetailsResponse: failed to jsonize", e);
            activity.dispatchIapSkuDetailsError("failed to jsonize: " + e.getMessage());
        }
    }

    /**
     * Called to notify that setup is complete.
     *
     * @param billingResult The billing result, which contains a detailed status code.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The query runs under the lock, but its handling happens after the lock is released, so
        // dispatches do not hold clientLock.
        Purchase.PurchasesResult purchasesResult = null;

        synchronized (clientLock) {
            // Cleared first, even on failure, so a later call can start connect again.
            connecting = false;

            // A failed setup is only logged; the next client call finds it not ready and
            // reconnects.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e("BillingClientLifecycle", formatResult("onBillingSetupFinished: ", billingResult));
                return;
            }

            Log.d("BillingClientLifecycle", "onBillingSetupFinished: OK");

            if (!billingClient.isReady()) {
                Log.w("BillingClientLifecycle", "onBillingSetupFinished: purchases query failed: client is not ready");
            } else {
                purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            }
        }

        if (purchasesResult != null) {
            if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e("BillingClientLifecycle", formatResult("onBillingSetupFinished: purchases query failed: ", purchasesResult.getBillingResult()));
                return;
            }

            // Restores purchases the account still owns into the order map after each successful
            // connect.
            handlePurchases(purchasesResult.getPurchasesList(), "queryPurchases");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        synchronized (clientLock) {
            // Only clears the flag; reconnection waits until a later call finds the client not
            // ready.
            connecting = false;
        }

        Log.w("BillingClientLifecycle", "onBillingServiceDisconnected");
    }

}
