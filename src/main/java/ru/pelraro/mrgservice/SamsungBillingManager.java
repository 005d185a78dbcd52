/*
 * Drives Samsung in-app billing through one shared instance. createForStore builds it with a
 * main-looper Handler whose SamsungMessageHandler receives each outcome as a Message tagged in
 * arg1: 1005 for failed prerequisites, 1008 for success and 1009 for failure. login checks that
 * the Samsung IAP package is installed and correctly signed, registers a receiver for the login
 * broadcasts and opens SamsungBillingActivity. verifyPurchase hands receipts to VerifyPurchaseTask
 * on the thread pool, and its failures come back through sendRequest. Both sendRequest and
 * sendRequestAsync can clear the pending purchase.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SamsungBillingManager extends Billing {
    /**
     * Read by VerifyPurchaseTask to look up an item's stored price. It stays empty until
     * setSessionKey is called.
     */
    static String sessionKey = "";
    private ConnectionState state;
    private static int mode;
    static SamsungBillingManager instance;
    Handler handler;
    BillingListener paymentClient;
    StatusListener statusListener;
    /**
     * Purchase items keyed by sku. getItem is reached from VerifyPurchaseTask on a pool thread
     * through sendRequest, hence the concurrent map.
     */
    final Map<String, PurchaseItem> purchases;

    private SamsungBillingManager() {
        state = SamsungBillingManager.ConnectionState.Start;
        purchases = new ConcurrentHashMap<String, PurchaseItem>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The handler is created
     * before the instance is returned.
     */
    public static synchronized SamsungBillingManager createForStore() {
        if (instance == null) {
            instance = new SamsungBillingManager();
            instance.createHandler();
        }

        return instance;
    }

    public static void setMode(int mode) {
        SamsungBillingManager.mode = mode;
    }

    final void verifyPurchase(PurchaseItem item, String receipt) {
        ThreadPoolManager.execute(new VerifyPurchaseTask(this, receipt, item));
    }

    public static void setSessionKey(String sessionKey) {
        SamsungBillingManager.sessionKey = sessionKey;
    }

    /**
     * True when the com.sec.android.iap package is present. A null PackageManager or a missing
     * package gives false.
     */
    public static boolean isBillingInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }

        try {
            packageManager.getApplicationInfo("com.sec.android.iap", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ne) {
            return false;
        }
    }

    /**
     * Flag 64 is PackageManager.GET_SIGNATURES. Only the first signature's hashCode is compared
     * with a fixed value. No signatures, a mismatch or any exception gives false.
     */
    public static boolean hasValidSignature(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean flag = true;
        if (packageManager == null) {
            return false;
        }

        try {
            Signature[] signatures = packageManager.getPackageInfo("com.sec.android.iap", 64).signatures;
            if (signatures != null && signatures.length != 0 && signatures[0].hashCode() == 2055122763) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception exception) {
            flag = false;
        }

        return flag;
    }

    /**
     * On failure the reason is posted to the handler before returning false: arg1 is 1005 and arg2
     * is a bit set, with 1 for a missing package and 2 for a bad signature. An installed but
     * wrongly signed package gives arg2 = 2. A missing package gives 3, because the signature
     * lookup then throws as well.
     */
    private boolean checkPrerequisites() {
        boolean billingInstalled = isBillingInstalled(SamsungBillingManager.getContext());
        boolean signatureValid = hasValidSignature(SamsungBillingManager.getContext());
        if (billingInstalled && signatureValid) {
            return true;
        }

        Message message = new Message();
        message.arg1 = 1005;
        message.arg2 = 0;
        if (!billingInstalled) {
            message.arg2 |= 0x00000001;
        }

        if (!signatureValid) {
            message.arg2 |= 0x00000002;
        }

        handler.sendMessage(message);
        return false;
    }

    private static Context getContext() {
        return MRGService.getContext();
    }

    private void createHandler() {
        // Bound to the main looper, so SamsungMessageHandler runs on the UI thread whichever
        // thread posts the message.
        handler = new Handler(Looper.getMainLooper(), new SamsungMessageHandler(this));
    }

    public PurchaseItem getItem(String sku) {
        // The null check matters because ConcurrentHashMap.containsKey throws on a null key.
        // Unknown or empty skus return null, which then travels as message.obj.
        if (sku != null && sku.length() != 0 && purchases.containsKey(sku)) {
            return purchases.get(sku);
        }

        return null;
    }

    /**
     * Failure path: posts arg1 1009 with the error text under 'error_string' and the item, which
     * may be null, and also reports the error to PayLog. Only errors prefixed '[SrvAns]' drop the
     * pending purchase. The '[Billing]' errors from VerifyPurchaseTask leave it stored.
     */
    @Override
    void sendRequest(String error, String sku, MRGSMap params) {
        PayLog.log("SamsungBilling ", "request fail for item: " + sku);
        Bundle bundle = new Bundle();
        bundle.putString("error_string", error);
        PurchaseItem item = getItem(sku);
        PayLog.getInstance().sendReport(error);
        Message message = new Message();
        message.arg1 = 1009;
        message.obj = item;
        message.setData(bundle);
        handler.sendMessage(message);
        if (error.startsWith("[SrvAns]")) {
            PendingPurchaseStore.getInstance().removePendingPurchase(item);
        }
    }

    public void login(LoginCallback callback) {
        if (!checkPrerequisites()) {
            return;
        }

        PayLog.log("SamsungBilling ", "login");
        IntentFilter filter = new IntentFilter();
        filter.addAction("mrgs.samsung.ipa.login.success");
        filter.addAction("mrgs.samsung.ipa.login.error");
        SamsungLoginReceiver samsungLoginReceiver = new SamsungLoginReceiver(this, callback);
        // The receiver is registered before the activity starts, so the login broadcast sent from
        // onActivityResult can be received.
        SamsungBillingManager.getContext().registerReceiver(samsungLoginReceiver, filter);
        Activity activity = MRGService.getInstance().getCurrentActivity();
        // With no current activity the login screen is not opened.
        if (activity != null) {
            // No intention extra is set, so SamsungBillingActivity falls back to its default login
            // flow.
            Intent intent = new Intent(activity, SamsungBillingActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Success path: posts arg1 1008 with the answer under 'answer' and flushes PayLog. It always
     * removes the first pending entry for the item's sku.
     */
    @Override
    void sendRequestAsync(String answer, String sku, MRGSMap params) {
        PayLog.log("SamsungBilling ", "request success for item: " + sku);
        PurchaseItem item = getItem(sku);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        Message message = new Message();
        message.arg1 = 1008;
        message.obj = item;
        message.setData(bundle);
        handler.sendMessage(message);
        PayLog.getInstance().flush();
        PendingPurchaseStore.getInstance().removePendingPurchase(item);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Stopping runs a login whose completion is handled by RestoreTransactionsListener.
        login(new RestoreTransactionsListener(this));
    }

    private enum ConnectionState {
        Start,
        Binding,
        Ready
    }

    public interface StatusListener {
        void onError(String message);

        void onStatusChanged(boolean installed, boolean signatureValid);
    }

    public interface LoginCallback {
        void onLoginFinished();
    }
}
