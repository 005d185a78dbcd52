/*
 * Tests the billing bridge as the script uses it through Host. Each jsbIap call goes through the
 * activity's billing client to PlayStore. PlayStore approves purchases one at a time and has its
 * state reset before each launch. Results arrive as script dispatches, which Play.heard returns
 * and clears, so each assertion sees only what came since the previous call to heard. disconnect
 * ends the client's connection the way the activity's teardown does, driving the not-ready and
 * reconnect paths.
 */
package app;

import static org.junit.Assert.assertEquals;

import com.android.vending.PlayStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import script.Host;

/** In-app purchases as the script makes them, and BillingClientLifecycle's error and reconnect paths. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Dispatched when the pending-purchase list may have changed; the script then reads the list
     * with jsbIapGetPendingPurchases.
     */
    private static final String UPDATE = "jsbDispatchIapPurchasesUpdate()";

    private Host host;

    @Before
    public void launch() throws Exception {
        // Reset before launch, so purchases and approvals from earlier tests don't carry into this
        // one.
        PlayStore.get().reset();
        host = Play.launch();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    private void query(String... skus) throws Exception {
        // The cast to Object makes the array a single argument instead of being spread over the
        // varargs.
        host.call("jsbIapQuerySkuDetails", (Object) skus);
    }

    private void buy(String sku) throws Exception {
        // Without an approval the store cancels the flow, as the purchase test shows.
        PlayStore.get().approveNextPurchase();
        host.call("jsbIapLaunchBillingFlow", sku);
    }

    private JSONArray pending() throws Exception {
        return new JSONObject((String) host.call("jsbIapGetPendingPurchases")).getJSONArray("purchases");
    }

    /** What the activity's onDestroy does to the billing client: the connection ends. */
    private void disconnect() throws Exception {
        // Reflection, because the field and its destroy method are private; the names must match
        // the activity's code.
        Field field = host.activity.getClass().getDeclaredField("billingManager");
        field.setAccessible(true);
        Method destroy = field.getType().getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(field.get(host.activity));
    }

    @Test
    public void productsAreListedWithTheirPricesAndPricesFormatFromMicros() throws Exception {
        // The expected text uses the default locale with USD, so the check holds under any locale.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("USD"));
        String price = format.format(0.99);
        query("coins_small", "gems_huge");
        // Only coins_small comes back, so gems_huge is dropped. Micros are millionths: 990000
        // micros is 0.99.
        assertEquals(Collections.singletonList("jsbDispatchIapSkuDetailsResult({\"products\":[{\"id\":\"coins_small\","
                + "\"originalPriceString\":\"" + price + "\",\"originalPriceMicros\":990000,\"priceString\":\"" + price + "\","
                + "\"priceMicros\":990000,\"currencyCode\":\"USD\"}]})"), Play.heard());

        // 1990000 micros formats as 1.99 in USD. An unknown currency code gives an empty string,
        // not an error.
        assertEquals(format.format(1.99), host.call("jsbIapFormatPrice", 1990000, "USD"));
        assertEquals("", host.call("jsbIapFormatPrice", 1990000, "XYZW"));
    }

    @Test
    public void purchasesEndCancelledOrFailedOrAsAnUpdateOfPendingPurchases() throws Exception {
        // Before any query the sku's details are unknown, so the flow fails at once and names the
        // sku.
        host.call("jsbIapLaunchBillingFlow", "coins_small");
        assertEquals(Collections.singletonList("jsbDispatchIapPurchaseError(unknown sku: coins_small)"), Play.heard());
        query("coins_small", "no_ads");
        Play.heard();
        // Queried but not approved, so the store cancels and nothing becomes pending.
        host.call("jsbIapLaunchBillingFlow", "coins_small");
        assertEquals(Collections.singletonList("jsbDispatchIapPurchaseCancelled()"), Play.heard());
        assertEquals(0, pending().length());

        buy("coins_small");
        assertEquals(Collections.singletonList(UPDATE), Play.heard());
        // The pending entry carries the store's orderId as purchaseId and keeps the store's signed
        // data inside the receipt.
        JSONObject owned = PlayStore.get().owned().get(0);
        JSONObject purchase = pending().getJSONObject(0);
        assertEquals("coins_small", purchase.getString("productId"));
        assertEquals(owned.getString("orderId"), purchase.getString("purchaseId"));
        assertEquals(owned.getString("purchaseToken"), purchase.getString("purchaseToken"));
        assertEquals("purchased", purchase.getString("state"));
        assertEquals(owned.toString(), new JSONObject(purchase.getString("receipt")).getString("signedData"));

        buy("coins_small");
        // Buying an unconsumed item again fails with the store's code and message. Re-querying
        // still lists only one purchase.
        assertEquals(Collections.singletonList("jsbDispatchIapPurchaseError(code=7 msg=Item is already owned: coins_small)"), Play.heard());
        host.call("jsbIapQueryPurchases");
        assertEquals(Collections.singletonList(UPDATE), Play.heard());
        assertEquals(1, pending().length());
    }

    @Test
    public void onlyAnOwnedPurchaseIsConsumedAndThenLeavesThePendingList() throws Exception {
        query("coins_small", "no_ads");
        buy("coins_small");
        buy("no_ads");
        String coins = PlayStore.get().owned().get(0).getString("orderId");
        JSONObject refunded = PlayStore.get().owned().get(1);
        // Consumed directly in the store, bypassing the bridge, so the bridge's pending list still
        // holds it.
        PlayStore.get().consume(refunded.getString("purchaseToken"));
        Play.heard();

        // The unknown order id fails before reaching the store, and the consumed one fails in the
        // store as not owned. Neither leaves the pending list.
        host.call("jsbIapConsumePurchase", "GPA.0000");
        host.call("jsbIapConsumePurchase", refunded.getString("orderId"));
        assertEquals(Arrays.asList("jsbDispatchIapConsumeError(order(GPA.0000) error: purchase not found)",
                "jsbDispatchIapConsumeError(order(" + refunded.getString("orderId") + ") error: Item is not owned by the user)"),
                Play.heard());
        assertEquals(2, pending().length());

        // Consuming an owned purchase dispatches nothing and drops it from the pending list.
        host.call("jsbIapConsumePurchase", coins);
        assertEquals(Collections.emptyList(), Play.heard());
        assertEquals(1, pending().length());
        assertEquals("no_ads", pending().getJSONObject(0).getString("productId"));
    }

    @Test
    public void callsOnADisconnectedClientFailAndReconnect() throws Exception {
        query("coins_small");
        buy("coins_small");
        String orderId = pending().getJSONObject(0).getString("purchaseId");
        Play.heard();

        // While disconnected, each call fails with "client is not ready". The update that follows
        // comes from the reconnect.
        disconnect();
        query("coins_small");
        assertEquals(Arrays.asList("jsbDispatchIapSkuDetailsError(client is not ready)", UPDATE), Play.heard());
        disconnect();
        host.call("jsbIapLaunchBillingFlow", "coins_small");
        assertEquals(Arrays.asList("jsbDispatchIapPurchaseError(client is not ready)", UPDATE), Play.heard());
        disconnect();
        host.call("jsbIapConsumePurchase", orderId);
        assertEquals(Arrays.asList("jsbDispatchIapConsumeError(order(" + orderId + ") error: client is not ready)", UPDATE), Play.heard());

        // Reconnected by the failed call, the same consume now succeeds and empties the list.
        host.call("jsbIapConsumePurchase", orderId);
        assertEquals(Collections.emptyList(), Play.heard());
        assertEquals(0, pending().length());
    }
}
