/*
 * One test takes two purchases through three server outcomes. It shares the heard list, which the
 * listener fills once it is set by reflection and which hear polls. The test buys and consumes
 * coins_small, then buys coins_big without consuming it, so each login restores it. The host's
 * server first rejects that receipt, then accepts it after markReceiptValid, and is finally
 * stopped so that the next login fails on the network. Order matters: the listener is set only
 * after the consume has run, and every hear count is a running total.
 */
package sdkbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.PlayStore;
import com.briravio.MainActivity;

import example.api.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Billing;
import ru.pelraro.mrgservice.BillingListener;
import ru.pelraro.mrgservice.GoogleBilling;
import ru.pelraro.mrgservice.PurchaseItem;

import script.Host;

/**
 * The SDK's Google billing from the script's calls: a purchase the app consumed is tracked
 * (stat-only), a login restores owned purchases, and the server's replies and a network failure
 * reach the store, whose listener is set by reflection (no setter exists).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    /**
     * Every callback appends one line here. hear waits on the list's size and returns a copy, and
     * the assertions compare whole copies, so both the number and the order of callbacks matter.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Turns each callback into one line of text. onPurchaseFailed may get a null item, which
     * prints as null, as the network-failure line "failed null [NetProblem] ..." expects.
     */
    final BillingListener listener = new BillingListener() {
        public void onReceiveProductsResponse(Billing billing, ArrayList<String> items) {
            heard.add("products " + items);
        }

        public void onPurchaseCompleted(Billing billing, PurchaseItem item, String answer) {
            heard.add("completed " + item.sku + " " + answer);
        }

        public void onPurchaseFailed(Billing billing, PurchaseItem item, String answer) {
            heard.add("failed " + (item == null ? null : item.sku) + " " + answer);
        }

        public void onInboxItems(Billing billing, ArrayList<PurchaseItem> items) {
            heard.add("inbox " + items);
        }
    };

    @Test
    public void trackRestoreAndReplies() throws Exception {
        Host host = Host.launch();
        try {
            host.agree(false);
            // The cast to Object makes the array one argument instead of letting it spread across
            // the call's varargs.
            host.call("jsbIapQuerySkuDetails", (Object) new String[] {"coins_small", "coins_big"});
            String smallOrder = buy(host, "coins_small");
            // The consume's answer and the app's tracking run in this one pass of the main looper,
            // before the receipt's reply can be handled there.
            Method consume = MainActivity.class.getDeclaredMethod("jsbIapConsumePurchase", String.class);
            // The method is invoked on the activity by reflection rather than through host.call,
            // and setAccessible lets it run even if it is not public.
            consume.setAccessible(true);
            consume.invoke(host.activity, smallOrder);
            // Idling runs the consume answer that consumeAsync queued, and with it the app's
            // tracking. The listener is only set afterwards, so nothing for coins_small is ever
            // heard.
            shadowOf(Looper.getMainLooper()).idle();
            Field field = GoogleBilling.class.getDeclaredField("listener");
            field.setAccessible(true);
            field.set(GoogleBilling.createForStore(), listener);

            ApiServer.Request tracked = host.await(host.server, "BankCheckReceipt", 0);
            assertNotNull("the consumed purchase's receipt reaches the server", tracked);
            Map<?, ?> product = (Map<?, ?>) tracked.post.get("product");
            // The price arrives as a string, so it is parsed and compared within 1e-9 to allow for
            // rounding.
            assertEquals(0.99, Double.parseDouble((String) product.get("price")), 1e-9);
            assertEquals("USD", product.get("localeIdentifier"));
            assertEquals(smallOrder, tracked.post.get("transactionId"));

            // An owned purchase the app did not consume: each login restores it and sends its receipt.
            String bigOrder = buy(host, "coins_big");
            host.call("jsbMrgsTrackNewUser", "player");
            host.call("jsbMrgsTrackUserLogin", "player");
            // Index 0 held the coins_small receipt, so index 1 must be the coins_big receipt that
            // the login restored.
            ApiServer.Request restored = host.await(host.server, "BankCheckReceipt", 1);
            assertNotNull("the login restores the owned purchase", restored);
            assertEquals(bigOrder, restored.post.get("transactionId"));
            // The unpaid answer reaches the store, and the stat-only one before it did not.
            assertEquals("[failed coins_big [SrvAns]receipt not valid]", hear(host, 1).toString());

            host.server.markReceiptValid(bigOrder);
            host.call("jsbMrgsTrackUserLogin", "player");
            // Once the server accepts the order, the next login restores it again, and the second
            // heard line must be a completion carrying the receipt text the server got before.
            assertEquals("completed coins_big " + restored.post.get("transactionReceipt"), hear(host, 2).get(1));

            String url = host.server.url();
            host.server.stop();
            // The stopped server's address stays in the mrgservice.server property, and the third
            // line heard must then be a NetProblem failure for BankCheckReceipt with a null item.
            System.setProperty("mrgservice.server", url);
            host.call("jsbMrgsTrackUserLogin", "player");
            assertTrue(hear(host, 3).get(2).startsWith("failed null [NetProblem] BankCheckReceipt - "));
        } finally {
            host.server.stop();
        }
    }

    /** Buys the SKU with the store's approval, as the script does; returns its order id. */
    static String buy(Host host, String sku) throws Exception {
        // PlayStore.buy returns null unless a purchase was approved, so approval must come first,
        // or the purchase ends unpaid. The order id is then found by scanning the script's pending
        // purchases for the SKU.
        PlayStore.get().approveNextPurchase();
        host.call("jsbIapLaunchBillingFlow", sku);
        JSONObject pending = new JSONObject((String) host.call("jsbIapGetPendingPurchases"));
        for (int i = 0; i < pending.getJSONArray("purchases").length(); i++) {
            JSONObject purchase = pending.getJSONArray("purchases").getJSONObject(i);
            if (purchase.getString("productId").equals(sku)) {
                return purchase.getString("purchaseId");
            }
        }
        throw new AssertionError("no purchase of " + sku);
    }

    /** What the listener heard once it has heard count things, or after 15 s. */
    List<String> hear(Host host, int count) {
        // Checks the count, calling host.settle(200) between checks, for at most 15000 ms. On
        // timeout it returns whatever was heard, so the caller's assertion shows the short list.
        long end = System.currentTimeMillis() + 15000;
        while (heard.size() < count && System.currentTimeMillis() < end) {
            host.settle(200);
        }
        return new ArrayList<>(heard);
    }
}
