// Stand-in for the Google Play Billing Library's SkuDetails: one product of the store's catalogue,
// read from its JSON.
package com.android.billingclient.api;

import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json;

    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getOriginalPrice() {
        return json.optString("original_price", getPrice());
    }

    public long getOriginalPriceAmountMicros() {
        return json.optLong("original_price_micros", getPriceAmountMicros());
    }
}
