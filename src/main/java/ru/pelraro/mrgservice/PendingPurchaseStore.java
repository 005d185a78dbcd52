/*
 * Keeps purchases awaiting a server answer in the MRGSSamsungPendingPurchases preferences, with
 * one key per sku holding a JSON array of purchase objects. loadPendingPurchases reads every key
 * back and filters by user. removePendingPurchase trims one entry from an sku's array once the
 * billing manager gets an answer. A single lazily created instance holds the MRGService context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PendingPurchaseStore {
    private static PendingPurchaseStore instance;
    private final Context context;

    private PendingPurchaseStore(Context context) {
        this.context = context;
    }

    static PendingPurchaseStore getInstance() {
        if (instance == null) {
            instance = new PendingPurchaseStore(MRGService.getContext());
        }

        return instance;
    }

    /**
     * Clears items, then fills it with parsed purchases whose 'json.user.id' equals userId. It
     * returns their raw JSON strings in the same order, so index i of the result matches index i
     * of items. Objects without that field are skipped.
     */
    List<String> loadPendingPurchases(List<PurchaseItem> items, String userId) {
        List<String> result = new ArrayList<String>();
        items.clear();
        SharedPreferences shared = context.getSharedPreferences("MRGSSamsungPendingPurchases", 0);
        Map entries = (Map)shared.getAll();
        if (entries != null) {
            for (Map.Entry entry : (Set<Map.Entry>)entries.entrySet()) {
                String json = entry.getValue().toString();
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (!jsonObject.has("json.user.id") || !userId.equals(jsonObject.getString("json.user.id"))) {
                            continue;
                        }

                        PurchaseItem item = PurchaseItem.fromLegacyJson(jsonObject.toString());
                        items.add(item);
                        result.add(jsonObject.toString());
                    }
                } catch (JSONException ex) {
                    // A malformed value abandons only the rest of that key's array. Purchases
                    // already added from it stay in both lists.
                    Logger.error("PendingPurchases: Fail to deserialize MRGSPurchaseItem from JSON: " + json);
                }
            }
        }

        return result;
    }

    /**
     * Drops the first element of the array stored under item.sku and keeps the rest, so three
     * stored entries leave two. A null item is ignored.
     */
    public void removePendingPurchase(PurchaseItem item) {
        if (item == null) {
            return;
        }

        SharedPreferences preferences = MRGService.getPreferences("MRGSSamsungPendingPurchases");
        String json = preferences.getString(item.sku, "[]");
        JSONArray array = new JSONArray();

        try {
            JSONArray jsonArr = new JSONArray(json);
            // Starting at index 1 skips the first entry. If the stored value fails to parse, array
            // stays empty and the key is removed below.
            for (int i = 1; i < jsonArr.length(); i++) {
                array.put(jsonArr.get(i));
            }
        }
        catch (JSONException ex) {
            Logger.error("PendingPurchases: Fail to remove MRGSPurchaseItem with ID=" + item.sku);
        }

        SharedPreferences.Editor editor = MRGService.getPreferences("MRGSSamsungPendingPurchases").edit();
        // An emptied array deletes the key instead of storing '[]', so the sku's key disappears
        // once its last entry is removed.
        if (array.length() > 0) {
            editor.putString(item.sku, array.toString());
        }
        else {
            editor.remove(item.sku);
        }

        editor.apply();
    }
}
