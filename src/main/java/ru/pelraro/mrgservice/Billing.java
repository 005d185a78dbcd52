package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * Base of the store billings. The store is the SDK's "billing" setting: "google" (the default),
 * "bazaar", "amazon" or "samsung"; any other value means google.
 */
public abstract class Billing {
    private static volatile boolean initialized = false;

    Billing() {
        initialized = true;
    }

    /**
     * The purchase of sku failed; answer says why ("[SrvAns]...", "[NetProblem]...", ...).
     */
    abstract void sendRequest(String answer, String sku, MRGSMap request);

    /**
     * The server accepted the receipt of sku; answer is its response.
     */
    abstract void sendRequestAsync(String answer, String sku, MRGSMap request);

    public abstract void start();

    public abstract void stop();

    /**
     * True once a store's billing has been created.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The selected store's single instance, created on the first call.
     */
    public static Billing createForStore() {
        String store = MRGService.getInstance().billingProvider;
        if ("bazaar".equals(store)) {
            return CafeBazaarBilling.createForStore();
        } else if ("amazon".equals(store)) {
            return AmazonBilling.createForStore();
        } else if ("samsung".equals(store)) {
            return SamsungBillingManager.createForStore();
        }
        return GoogleBilling.createForStore();
    }

    public static boolean isAvailable(Context context) {
        String store = MRGService.getInstance().billingProvider;
        if ("bazaar".equals(store)) {
            return CafeBazaarBilling.isAvailable(context);
        } else if ("amazon".equals(store)) {
            return AmazonBilling.isAvailable();
        } else if ("samsung".equals(store)) {
            return SamsungBillingManager.isBillingInstalled(context) && SamsungBillingManager.hasValidSignature(context);
        }
        return GoogleBilling.isAvailable(context);
    }
}
