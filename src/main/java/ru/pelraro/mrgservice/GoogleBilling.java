/*
 * Google Play in-app billing built on the IInAppBillingService interface, API version 3.
 * createForStore makes a singleton, creates its main-thread handler and binds the Play Store
 * service. fetchProductInfo, restorePurchases and consumeItem use the bound service, and the
 * remote calls are serialized on lock. A purchase result reaches onActivityResult from
 * BillingActivity, or enters through purchase or onPurchaseData. PurchaseTask then parses it on
 * the thread pool and sends a receipt check. The server's answer returns through sendRequest or
 * sendRequestAsync, which post a message to the handler with arg1 1003 (failure) or 1002
 * (success).
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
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
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GoogleBilling extends Billing {

    /**
     * Null means not connected; fetchProductInfo, consumeItem, start and bindService all test it.
     */
    IInAppBillingService billingService = null;
    ServiceConnection serviceConnection = null;
    /**
     * Serializes the remote getSkuDetails and getPurchases calls made from pool threads.
     */
    final Object lock = new Object();
    BillingListener listener = null;

    /**
     * Product details by sku, filled by fetchProductInfo and shared across caller and pool
     * threads.
     */
    final Map<String, PurchaseItem> items = new ConcurrentHashMap<String, PurchaseItem>();

    /**
     * Parsing and the receipt request run on the pool. autoConsume is true when called from
     * purchase() and false from onPurchaseData().
     */
    private void processPurchase(String data, String signature, boolean autoConsume) {
        Logger.logCallSiteOptional(true);
        ThreadPoolManager.execute(new PurchaseTask(this, data, signature, autoConsume));
    }

    /**
     * Read by BillingActivity.onCreate to launch the buy flow.
     */
    public PendingIntent pendingIntent = null;

    /**
     * Set true by the first bind attempt, so later bindService calls skip binding; bindAttempts
     * limits new connection objects to 30.
     */
    boolean bound = false;
    int bindAttempts = 0;
    boolean pendingRestore = false;

    static GoogleBilling instance;

    /**
     * The handler must exist before binding. It uses the main Looper, so any thread may call this.
     */
    public static synchronized GoogleBilling createForStore() {
        if (instance == null) {
            instance = new GoogleBilling();
            instance.initHandler();
            instance.bindService();
        }
        return instance;
    }

    private void addItem(String key, PurchaseItem item) {
        Logger.logCallSite();
        Logger.debugLog("add item sku: " + key + "; item: " + item);
        items.put(key, item);
    }

    /**
     * Clears the stored buying start time, logs the failure, reports it unless silent (user
     * cancellation), and posts arg1 1003 with the item (possibly null) and the answer to the
     * main-thread handler.
     */
    void notifyFailure(String message, PurchaseItem item, boolean silent) {
        MrgUtils.putLongPref("BUYING_PROCESS_START_TIME", 0L);
        Logger.error("Billing " + message);
        PayLog.logPurchase("requestFail", "Answer from server " + message, item);
        Bundle resultBundle = new Bundle();
        resultBundle.putString("answer", message);
        if (!silent) {
            PayLog.getInstance().sendReport(message);
        }
        Message msg = new Message();
        msg.arg1 = 1003;
        msg.obj = item;
        msg.setData(resultBundle);
        handler.sendMessage(msg);
    }

    /**
     * Test skus get a fresh id on every call, because it uses the session key plus current
     * seconds. A real sku returns its orderId. Without an orderId, the id is the MD5 hex of
     * productId, purchaseTime and purchaseToken concatenated; for example "gems", 1500 and "tok"
     * hash "gems1500tok". The leading "" forces string concatenation.
     */
    static String computeOrderId(String sku, MRGSMap purchaseInfo) {
        if (!"android.test.purchased".equals(sku) && !"android.test.reward".equals(sku)) {
            if (!purchaseInfo.containsKey("orderId")) {
                // без orderId идентификатор строится из данных покупки
                return MrgUtils.md5Hex("" + purchaseInfo.get("productId") + purchaseInfo.get("purchaseTime") + purchaseInfo.get("purchaseToken"));
            }
            return purchaseInfo.valueForKey("orderId").toString();
        }
        // у тестовых товаров нет настоящего orderId
        return MrgUtils.generateSessionKey() + MrgUtils.currentTimeSeconds();
    }


    /**
     * Fallback product id used by onActivityResult when a failed result carries no purchase data;
     * it starts empty.
     */
    String pendingProductId = "";

    /**
     * Returns the cached item when there is one. Otherwise it makes a blocking remote
     * getSkuDetails call. If the service is unbound, it starts a bind and waits up to 5 s for it
     * (the first purchase can come right after createForStore); without it, it returns null.
     */
    final PurchaseItem fetchProductInfo(String key) {
        if (key == null) {
            return null;
        }
        PurchaseItem item = getItem(key);

        if (item != null) {
            return item;
        }

        if (billingService == null) {
            Logger.error("Error:_mService is null! Can`t bind service");
            bindService();
            // Exits once billingService is set, once bound is false, or after 100 sleeps of 50 ms.
            for (int i = 0; billingService == null && bound && i < 100; i++) {
                try {
                    // Thread.sleep, as SystemClock.sleep may only move a test host's clock.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the null check below decides the
                    // result.
                    break;
                }
            }
        }
        if (billingService == null) {
            return null;
        }

        Bundle skuDetails = null;
        Bundle query = new Bundle();
        ArrayList<String> queryList = new ArrayList<String>();
        queryList.add(key);
        query.putStringArrayList("ITEM_ID_LIST",queryList);

        try {

            synchronized (lock) {
                // Asks for the details of the one key, type "inapp"; any exception is only logged
                // and leaves skuDetails null.
                skuDetails = billingService.getSkuDetails(3, MRGService.getContext().getPackageName(), "inapp", query);
            }

        } catch (RemoteException e) {
            Log.e(Logger.tag, e.getMessage(), e);
        } catch (Throwable e) {
            Log.e(Logger.tag, e.getMessage(), e);
        }

        // -1 stands for no bundle or no RESPONSE_CODE; only 0 counts as success. toString lets the
        // value parse whatever type it was stored as.
        int response = (skuDetails != null && skuDetails.containsKey("RESPONSE_CODE"))
                ? Integer.parseInt(skuDetails.get("RESPONSE_CODE").toString()) : -1;
        if (response == 0) {
            ArrayList<String> lst = skuDetails.getStringArrayList("DETAILS_LIST");

            if (lst != null && lst.size() > 0) {
                // Only one sku was queried, so only the first detail entry is used.
                item = PurchaseItem.fromJson(lst.get(0));
            }
        }
        PayLog.logPurchase("getProductInfo", "Sku = " + key + " SkuDetail = " + PayLog.bundleToString(skuDetails), item);
        if (item != null) {
            // Cached under the sku from the returned JSON, which is the key later getItem lookups
            // use.
            addItem(item.sku, item);
        } else {
            Logger.error("Can not add purchaseItem. Item is null");
        }
        return item;
    }


    /**
     * True when some installed service handles the Play billing bind action; false without a
     * package manager.
     */
    public static boolean isAvailable(Context context) {
        PackageManager pkgManager = context.getPackageManager();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        if (pkgManager == null) {
            return false;
        }
        List<ResolveInfo> intentServices = pkgManager.queryIntentServices(serviceIntent, 0);
        boolean emptyList = intentServices.isEmpty();
        return !emptyList;
    }

    void onPurchaseData(String data, String signature) {
        processPurchase(data, signature, false);
    }

    /**
     * A null item is ignored. "cons" and "rewarded" items are consumed before success is reported,
     * so they can be bought again. The buying start time is then cleared, PayLog flushed, and arg1
     * 1002 posted to the handler.
     */
    void notifySuccess(String message, PurchaseItem item) {
        if(item == null)
            return;
        String type = item.type;
        if (type != null && (type.equals("cons") || item.type.equals("rewarded"))) {
            consumeItem(item);
        }
        MRGService.getInstance().trackPurchase(item);
        MrgUtils.putLongPref("BUYING_PROCESS_START_TIME", 0L);
        Bundle resultBundle = new Bundle();
        resultBundle.putString("answer", message);
        Message msg = new Message();
        msg.arg1 = 1002;
        msg.obj = item;
        msg.setData(resultBundle);
        PayLog.getInstance().flush();
        handler.sendMessage(msg);
    }

    /**
     * Pages through getPurchases with the continuation token until none is returned, collecting
     * purchase data and signatures in two lists with matching indexes. A page with a non-zero code
     * adds nothing, but its token is still followed. Any exception ends paging, and the lists
     * gathered so far are returned.
     */
    final Pair<ArrayList<String>, ArrayList<String>> restorePurchases(String typeId) {
        ArrayList<String> owned = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            String continueToken = null;
            do {
                Bundle ownedItems;
                synchronized (lock) {
                    ownedItems = billingService.getPurchases(3, MRGService.getContext().getPackageName(), typeId, continueToken);
                }
                if (ownedItems != null) {
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        owned.addAll(ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
                        signatures.addAll(ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));

                    }
                    PayLog.log("restoreTransaction", "token = " + continueToken + " ownedItems = " + PayLog.bundleToString(ownedItems));
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                }
            } while (continueToken != null);
        } catch (RemoteException e) {
            Log.e(Logger.tag, e.getMessage(), e);
            PayLog.log("restoreTransaction", "RemoteExeption " + e);
        } catch (Throwable e) {
            Log.e(Logger.tag, e.getMessage(), e);
            PayLog.log("restoreTransaction", "Throwable " + e);
        }
        return new Pair<ArrayList<String>, ArrayList<String>>(owned, signatures);
    }

    Handler handler = null;

    /**
     * Uses the main Looper, so BillingMessageHandler always runs on the UI thread whatever thread
     * posts the message.
     */
    private void initHandler() {
        Handler.Callback callback = new BillingMessageHandler(this);
        handler = new Handler(Looper.getMainLooper(), callback);
    }


    /**
     * Requires a connected service and an item; the consume itself runs on the pool in
     * ConsumePurchaseTask.
     */
    private void consumeItem(final PurchaseItem purchaseItem) {
        if (billingService == null) {
            Logger.error("Error:_mService is null! Can`t bind service");
            return;
        }
        if(purchaseItem == null){
            Logger.error("Error:can`t consume, item is null!");
            return;
        }

        ThreadPoolManager.execute(new ConsumePurchaseTask(this, purchaseItem));
    }

    /**
     * Returns null for null or unknown ids; the null check matters because ConcurrentHashMap
     * rejects null keys.
     */
    public PurchaseItem getItem(String productId) {
        Logger.logCallSite();
        PurchaseItem item;
        if (productId != null && items.containsKey(productId)) {
            item = items.get(productId);
            Logger.debugLog("Item is: " + item);
        } else {
            item = null;
            Logger.debugLog("get item is: " + item);
        }
        return item;
    }

    /**
     * Play billing response codes: 0 is OK and 1 is user cancelled.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Request code shared with BillingActivity to match the buy result.
     */
    public static final int BUY_INTENT_REQUEST = 124723;

    /**
     * Success needs RESULT_OK and RESPONSE_CODE 0, and a missing RESPONSE_CODE extra counts as 0.
     * Otherwise the product id comes from the purchase data's productId, or else pendingProductId.
     * A cancel with code 1 fails silently, other cancels and result codes fail with a report, and
     * unparsable JSON fails with a null item.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BUY_INTENT_REQUEST || data == null) {
            // An empty product id makes sendRequest call notifyFailure with a null item.
            sendRequest("[FatalInternalError] RequestCode is " + requestCode, "", null);
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            Metrics.addMetric(-2, 1, 1, 3);
            onPurchaseData(purchaseData, purchaseSignature);
        } else {
            try {
                String productId = pendingProductId;
                if (purchaseData != null) {
                    JSONObject jsontransactionData = new JSONObject(purchaseData);
                    if (jsontransactionData.has("productId")) {
                        productId = jsontransactionData.optString("productId");
                    }
                }

                PurchaseItem item = getItem(productId);
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                        Metrics.addMetric(-2, 1, 2, 12);
                        notifyFailure("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", item, true);
                        return;
                    } else {
                        Metrics.addMetric(-2, 1, 2, 4);
                        notifyFailure("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, item, false);
                        return;
                    }
                }
                Metrics.addMetric(-2, 1, 2, 4);
                notifyFailure("[Billing] Ошибка при покупке Activity.resultCode = " + resultCode + " RESPONSE_CODE = " + responseCode, item, false);
            } catch (Exception e) {
                notifyFailure("[Billing] Ошибка при покупке ResultIntend Invalid Json " + e.getMessage(), null, false);
            }
        }
    }

    /**
     * Entry point for purchase data obtained outside the buy flow; the receipt request is sent
     * with autoConsume true.
     */
    public void purchase(String purchaseData, String signature) {
        processPurchase(purchaseData, signature, true);
    }

    /**
     * An empty id fails with a null item, and a cached item fails at once. Otherwise
     * FetchAndDeliverSilentTask takes the id and answer on the pool, off the calling thread.
     */
    @Override
    void sendRequest(String answer, String productId, MRGSMap response) {
        Logger.logCallSiteOptional(true);
        if(productId == null || productId.length() == 0){
            notifyFailure(answer, null, false);
            return;
        }
        PurchaseItem item = getItem(productId);
        if(item != null){
            notifyFailure(answer, item, false);
        }else{
            ThreadPoolManager.execute(new FetchAndDeliverSilentTask(this, productId, answer));
        }
    }


    /**
     * A null or uncached product id goes to FetchAndDeliverTask on the pool; a cached item is
     * reported as success at once.
     */
    @Override
    void sendRequestAsync(String answer, String productId, MRGSMap response) {
        Logger.logCallSiteOptional(true);
        Logger.verbose("MRGSGoogleBilling requestSuccess answer: " + answer);
        PurchaseItem item = getItem(productId);

        if(item != null) {
            notifySuccess(answer, item);
        }else{
            ThreadPoolManager.execute(new FetchAndDeliverTask(this, productId, answer));
        }
    }

    private final Map<String, Bundle> skuDetailsCache = new ConcurrentHashMap<String, Bundle>();

    /**
     * Binds only when not connected; bindService itself does nothing more once bound is true.
     */
    @Override
    public void start() {
        if (billingService == null) {
            bindService();
        }
    }

    @Override
    public void stop() {
        Logger.logCallSite();
        // RestoreTransactionRunnable runs on the pool, keeping its work off the caller's thread.
        ThreadPoolManager.execute(new RestoreTransactionRunnable(this));
    }

    /**
     * Sets instance so BillingActivity can reach this object. bound is set before the bind
     * attempt, so later calls don't bind again. A new connection is created only while none exists
     * and bindAttempts is below 30. Returns whether the service is already connected, not whether
     * this bind succeeded.
     */
    boolean bindService() {
        instance = this;
        if (!bound) {
            // пытаемся прицепить сервис для Гугл Билинга
            if(serviceConnection == null && bindAttempts < 30) {
                bindAttempts++;
                serviceConnection = new BillingServiceConnection(this);
            }
            try {
                bound = true;
                Context context = MRGService.getContext();
                if (context != null) {
                    Intent baseIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    // setPackage limits the intent to the Play Store, and BIND_AUTO_CREATE starts
                    // the service if needed; the boolean returned by bindService is not checked.
                    context.bindService(baseIntent.setPackage("com.android.vending"), serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception e) {
                Logger.logErrorMessage("MRGSGoogleBilling serviceImplevemt error - " + e.getMessage(), e);
            }
        }
        return billingService != null;
    }
}
