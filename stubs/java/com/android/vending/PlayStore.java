// Stand-in for the Play Store app's catalogue and ownership records, shared by the Billing Library
// and the in-app billing v3 service stand-ins. The catalogue is the store's configuration,
// catalogue.json on the class path; nothing is paid for unless a test's own call approves it.
package com.android.vending;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static PlayStore instance;

    private final JSONObject catalogue;
    private final List<JSONObject> owned = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private boolean approved = false;

    private PlayStore() {
        try (InputStream in = PlayStore.class.getResourceAsStream("/catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the store catalogue", e);
        }
    }

    public static synchronized PlayStore get() {
        if (instance == null) {
            instance = new PlayStore();
        }
        return instance;
    }

    /**
     * The product as the store describes it, its price formatted for the device's locale; null
     * for a SKU the catalogue does not have.
     */
    public synchronized JSONObject skuDetails(String sku) {
        JSONObject product = catalogue.optJSONObject(sku);
        if (product == null) {
            return null;
        }
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(product.getString("price_currency_code")));
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", format.format(product.getLong("price_amount_micros") / 1e6));
            for (Iterator<String> keys = product.keys(); keys.hasNext(); ) {
                String key = keys.next();
                details.put(key, product.get(key));
            }
            return details;
        } catch (JSONException e) {
            throw new IllegalStateException("bad catalogue entry " + sku, e);
        }
    }

    /**
     * Test hook: the next purchase is paid. Only a test's own call may make it.
     */
    public synchronized void approveNextPurchase() {
        approved = true;
    }

    /**
     * Null unless the purchase was approved; then the purchase record, owned from now on.
     */
    public synchronized JSONObject buy(String packageName, String sku) {
        if (!approved || !catalogue.has(sku)) {
            return null;
        }
        approved = false;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("acknowledged", false);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<JSONObject> owned() {
        return new ArrayList<>(owned);
    }

    /**
     * Base64 of the SHA-256 of the purchase record's text.
     */
    public String signature(JSONObject purchase) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchase.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean consume(String purchaseToken) {
        for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the ownership records and any approval (for tests between runs).
     */
    public synchronized void reset() {
        owned.clear();
        approved = false;
    }
}
