/*
 * Handles in-app purchases through the Cafe Bazaar billing service. A single shared instance binds
 * to that service, asks it for product details and keeps them in a per-sku cache. Store results
 * arrive in handleActivityResult, which CafeBazaarBillingActivity forwards. A successful result
 * goes to a background purchase task. Answers come back through sendRequest, which ends in a
 * message with arg1 1003, or sendRequestAsync, which ends in a message with arg1 1002; both
 * messages are posted to a main-thread handler. That handler must exist before any result is
 * reported, so creation goes through createForStore.
 */
package ru.pelraro.mrgservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class CafeBazaarBilling extends Billing {
    // Product details keyed by sku. The map is concurrent because pool tasks fill it while other
    // threads read it.
    private final Map<String, PurchaseItem> itemCache = new ConcurrentHashMap<>();
    // Shared with CafeBazaarBillingActivity, which reads pendingIntent from it and forwards
    // activity results to it. createForStore sets it, and so does every bindService call.
    static CafeBazaarBilling instance;

    IInAppBillingService service = null;
    ServiceConnection serviceConnection = null;
    // Held around getSkuDetails so that calls made from this class never overlap on the service.
    final Object serviceLock = new Object();
    BillingListener listener = null;
    // Read by CafeBazaarBillingActivity.onCreate to open the store's purchase screen. If it is
    // null at that point, the activity just finishes.
    public PendingIntent pendingIntent = null;
    // Counts connection objects created by bindService. Once it reaches 30, no new one is made.
    int connectAttempts = 0;
    Handler handler = null;
    // Fallback product id for failed results whose purchase data is missing or has no productId.
    private String lastItemId = "";

    // Synchronized so that two threads cannot each create an instance. The handler is built before
    // binding, so any result reported later has somewhere to post. Later calls return the same
    // object.
    public static synchronized CafeBazaarBilling createForStore() {
        if (instance == null) {
            instance = new CafeBazaarBilling();
            instance.initHandler();
            instance.bindService();
        }
        return instance;
    }

    // Successful store results enter here, and the purchase task always runs with test set to
    // false.
    void launchPurchase(final String data, final String signature) {
        startPurchase(data, signature, false);
    }

    // Hands the purchase data and signature to PurchaseCompleteTask on the thread pool, so the
    // activity-result path on the main thread does not wait for it.
    private void startPurchase(final String data, final String signature, final boolean test) {
        Logger.logCallSiteOptional(true);
        Runnable task = new PurchaseCompleteTask(this, data, signature, test);
        ThreadPoolManager.execute(task);
    }

    // Failure report: clears the saved purchase start time, logs the answer, and posts the answer
    // under "answer" with the item, which may be null. initHandler must already have run, because
    // the message goes to handler.
    void reportPurchaseResult(String answer, PurchaseItem targetItem) {
        MrgUtils.putLongPref("BUYING_PROCESS_START_TIME", 0L);
        Logger.error("Billing " + answer);
        PayLog.logPurchase("uploadFinished", "Answer from server " + answer, targetItem);
        final Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        PayLog.getInstance().sendReport(answer);
        Message msg = new Message();
        // purchase failed
        msg.arg1 = 1003;
        msg.obj = targetItem;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // Queues ConsumeItemTask. With no bound service or a null item it only logs, so that consume
    // is skipped.
    private void consumeItem(final PurchaseItem targetItem) {
        Logger.logCallSite();

        if (service == null) {
            Logger.error("Error:_mService is null! Can`t bind service");
            return;
        }
        if (null == targetItem) {
            Logger.error("Error:can`t consume, item is null!");
            return;
        }
        Runnable task = new ConsumeItemTask(this, targetItem);
        ThreadPoolManager.execute(task);
    }

    // Resolves the Bazaar billing bind intent. A missing package manager or no matching service
    // gives false.
    public static boolean isAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent serviceIntent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        serviceIntent.setPackage("com.farsitel.bazaar");
        if (null == packageManager) {
            return false;
        }
        List<ResolveInfo> serviceList = packageManager.queryIntentServices(serviceIntent, 0);
        return serviceList != null && !serviceList.isEmpty();
    }

    // The test sku "android.test.purchased" gets a session key plus the current seconds, so each
    // test purchase gets a new key. For other skus orderId wins. Without orderId, productId,
    // purchaseTime and purchaseToken are joined and hashed, e.g. "gem", 1700 and "tk" give
    // md5Hex("gem1700tk"). params must be non-null for any sku other than the test one.
    static String buildPurchaseKey(final String itemId, final MRGSMap params) {
        String key;
        if ("android.test.purchased".equals(itemId)) {
            key = MrgUtils.generateSessionKey() + MrgUtils.currentTimeSeconds();
        } else {
            if (params.containsKey("orderId")) {
                key = params.valueForKey("orderId").toString();
            } else {
                String purchaseString = "" + params.get("productId") + params.get("purchaseTime") + params.get("purchaseToken");
                key = MrgUtils.md5Hex(purchaseString);
            }
        }
        return key;
    }

    // Returns the cached item if there is one; a null sku gives null. With no service it starts a
    // bind and returns null at once, so a lookup made while unbound fails.
    PurchaseItem fetchProductInfo(final String skuId) {
        PurchaseItem item = null;
        if (skuId == null) {
            return null;
        } else {
            item = getCachedItem(skuId);
            if (item != null)
                return item;
        }
        if (service == null) {
            Logger.error("Error:_mService is null! Can`t bind service");
            bindService();
            return null;
        }

        // Builds a one-sku query under ITEM_ID_LIST, the key getSkuDetails reads.
        Bundle skuInfoBundle = new Bundle();
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(skuId);
        skuInfoBundle.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = null;
        try {
            // Uses billing API version 3 with the in-app product type. Any exception leaves
            // skuDetails null.
            synchronized (serviceLock) {
                skuDetails = service.getSkuDetails(3, MRGService.getContext().getPackageName(), "inapp", skuInfoBundle);
            }
        } catch (RemoteException e) {
            Log.e(Logger.tag, e.getMessage(), e);
        } catch (Throwable e) {
            Log.e(Logger.tag, e.getMessage(), e);
        }
        // -1 means no usable reply. Only 0 counts as success, so a missing bundle, a missing code
        // or any store error gives a null item.
        int response = -1;
        if (skuDetails != null && skuDetails.containsKey("RESPONSE_CODE")) {
            response = Integer.parseInt(skuDetails.get("RESPONSE_CODE").toString());
        }
        if (response == 0) {
            ArrayList<String> resultList = skuDetails.getStringArrayList("DETAILS_LIST");
            // Only the first detail record is read, since only one sku was asked for.
            if (resultList != null && resultList.size() > 0) {
                String storeOfferRecord = resultList.get(0);
                item = PurchaseItem.fromJson(storeOfferRecord);
            }
        }
        PayLog.logPurchase("getProductInfo", "Sku = " + skuId + " SkuDetail = " + PayLog.bundleToString(skuDetails), item);
        // Cached under the sku taken from the reply, so later getCachedItem calls skip the
        // service.
        if (item != null) {
            itemCache.put(item.sku, item);
        }
        return item;
    }

    // Success path: queues the consume, tracks the purchase, clears the saved start time, flushes
    // the pay log, then posts a message with arg1 1002 and the answer under "answer" to the
    // main-thread handler.
    void onConsumeFinished(String result, PurchaseItem purchaseItem) {
        Logger.verbose("requestSuccess consume item: " + purchaseItem);
        consumeItem(purchaseItem);
        MRGService.getInstance().trackPurchase(purchaseItem);
        MrgUtils.putLongPref("BUYING_PROCESS_START_TIME", 0L);
        Bundle bundle = new Bundle();
        bundle.putString("answer", result);
        Message msg = new Message();
        // purchase succeeded
        msg.arg1 = 1002;
        msg.obj = purchaseItem;
        msg.setData(bundle);
        PayLog.getInstance().flush();
        handler.sendMessage(msg);
    }

    // Replaces any cached entry for the item's sku. The sku must be non-null, since the map
    // rejects null keys.
    void cacheItem(PurchaseItem item) {
        if (itemCache.containsKey(item.sku)) {
            itemCache.remove(item.sku);
        }
        itemCache.put(item.sku, item);
    }

    // The callback receives every 1002 and 1003 message posted by this class. This method must run
    // before any result is reported.
    private void initHandler() {
        Handler.Callback callback = new CafeBazaarMessageHandler(this);
        // Result messages are handled on the main thread, whichever thread created this.
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    // Returns null when the id is not cached. productId must be non-null, since ConcurrentHashMap
    // throws NullPointerException for null keys.
    public PurchaseItem getCachedItem(final String productId) {
        if (itemCache.containsKey(productId)) {
            return itemCache.get(productId);
        }
        return null;
    }

    // Request code 124723 matches the code CafeBazaarBillingActivity launches with. Any other
    // code, or a null intent, is reported through sendRequest as a fatal internal error with no
    // item.
    void handleActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 124723 && data != null) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A missing RESPONSE_CODE reads as 0, so RESULT_OK without that extra still counts as
            // success.
            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == android.app.Activity.RESULT_OK && responseCode == 0) {
                launchPurchase(purchaseData, dataSignature);
            } else {
                try {
                    // The failed item comes from the purchase data's productId when present, else
                    // from lastItemId. A resultCode other than RESULT_CANCELED gives the first
                    // message whatever the response code. RESULT_CANCELED with code 1 gives the
                    // user-cancel message. RESULT_CANCELED with, say, code 6 gives the generic
                    // message ending in 6.
                    String productId = lastItemId;
                    if (purchaseData != null) {
                        JSONObject object = new JSONObject(purchaseData);
                        if (object.has("productId")) {
                            productId = object.optString("productId");
                        }
                    }
                    PurchaseItem failedItem = getCachedItem(productId);
                    String errorMessage;
                    if (resultCode != android.app.Activity.RESULT_CANCELED) {
                        errorMessage = "[Billing] Ошибка при покупке Activity.resultCode = " + resultCode + " RESPONSE_CODE = " + responseCode;
                    } else {
                        if (responseCode == 1) {
                            errorMessage = "[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED";
                        } else {
                            errorMessage = "[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode;
                        }
                    }
                    reportPurchaseResult(errorMessage, failedItem);
                } catch (Exception ex) {
                    // Purchase data that does not parse as JSON is reported with no item.
                    reportPurchaseResult("[Billing] Ошибка при покупке ResultIntend Invalid Json", (PurchaseItem) null);
                }

            }
            return;
        }
        // The empty sku makes sendRequest report at once with a null item.
        sendRequest("[FatalInternalError] RequestCode is " + requestCode, "", null);
    }


    // Every path ends in a 1003 message. An empty or null sku reports at once with no item; a
    // cached item reports on the calling thread; an unknown sku is looked up on the pool by
    // ItemNotifyTask first.
    @Override
    void sendRequest(String requestType, String skuId, MRGSMap params) {
        Logger.logCallSiteOptional(true);
        if ((skuId == null) || skuId.length() == 0) {
            reportPurchaseResult(requestType, (PurchaseItem) null);
            return;
        }
        final PurchaseItem targetItem = getCachedItem(skuId);
        if (targetItem != null) {
            reportPurchaseResult(requestType, targetItem);
        } else {
            Runnable task = new ItemNotifyTask(this, skuId, requestType);
            ThreadPoolManager.execute(task);
        }
    }


    // Goes to onConsumeFinished directly when the item is cached. Otherwise ItemSuccessTask
    // fetches the item on the pool, and if that lookup fails the item passed on is null.
    @Override
    void sendRequestAsync(final String requestType, String itemId, MRGSMap params) {
        Logger.verbose("requestSuccess itemId: " + itemId);
        Logger.logCallSiteOptional(true);
        final PurchaseItem targetItem = getCachedItem(itemId);
        if (targetItem != null) {
            onConsumeFinished(requestType, targetItem);
            return;
        }
        Runnable task = new ItemSuccessTask(this, itemId, requestType);
        ThreadPoolManager.execute(task);
    }

    @Override
    public void start() {
        if (service == null)
            bindService();
    }

    @Override
    public void stop() {
        Logger.logCallSite();
        Runnable task = new RestoreTransactionTask(this);
        ThreadPoolManager.execute(task);
    }

    // Starts binding and returns only whether service is set at that moment, not whether this bind
    // worked. A connection object is created only while none exists and fewer than 30 have been
    // made. With no context nothing is bound, and exceptions are logged, not thrown.
    boolean bindService() {
        // Every bind re-points the shared instance at this object.
        instance = this;
        if (serviceConnection == null && connectAttempts < 30) {
            connectAttempts++;
            serviceConnection = new CafeBazaarServiceConnection(instance);
        }
        try {
            Context context = MRGService.getContext();
            if (context != null) {
                context.bindService(new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar"),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception err) {
            Logger.logErrorMessage("MRGCafeBazaarBilling serviceImplevemt error - " + err.getMessage(), err);
        }
        return service != null;
    }

}
