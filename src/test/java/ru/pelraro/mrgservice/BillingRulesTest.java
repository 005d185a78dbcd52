/*
 * Checks, without launching the game, the billing rules that other SDK code builds on. It covers
 * which Billing subclass a billing setting selects, how the Google and Bazaar purchase keys are
 * derived, and when PayLog flushes actually queue a report. The private applyBundleSettings is
 * reached by reflection, and PayLog's output is found by polling TransferManager.sendQueue while
 * the main looper runs.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SDK's billing rests on: the store setting, purchase keys, PayLog's sending switch. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    @Test
    public void billingSettingSelectsTheStore() throws Exception {
        // The settings and billing calls need the application context set first.
        MRGService.setAppContext(RuntimeEnvironment.getApplication());
        Method apply = MRGService.class.getDeclaredMethod("applyBundleSettings", Bundle.class);
        apply.setAccessible(true);
        Object[][] stores = {{"bazaar", CafeBazaarBilling.class}, {"amazon", AmazonBilling.class},
                {"samsung", SamsungBillingManager.class}, {"google", GoogleBilling.class}, {"other", GoogleBilling.class}};
        for (Object[] store : stores) {
            Bundle settings = new Bundle();
            settings.putString("billing", (String) store[0]);
            // Each pass replaces the billing setting on the single MRGService instance.
            apply.invoke(MRGService.getInstance(), settings);
            Billing billing = Billing.createForStore();
            assertEquals((String) store[0], store[1], billing.getClass());
            // Asking again for the same store returns the cached instance, while switching stores
            // yields the new class.
            assertSame("one instance per store", billing, Billing.createForStore());
        }
    }

    /** Google's order id and Bazaar's purchase key: the orderId, else a digest of the purchase, and a fresh key for test SKUs. */
    @Test
    public void purchaseKeys() throws Exception {
        MRGSMap withOrder = new MRGSMap("orderId", "GPA.1").addObject("productId", "gem").addObject("purchaseTime", 1000).addObject("purchaseToken", "t");
        MRGSMap noOrder = new MRGSMap("productId", "gem").addObject("purchaseTime", 1000).addObject("purchaseToken", "t");
        assertEquals("GPA.1", GoogleBilling.computeOrderId("gem", withOrder));
        assertEquals("GPA.1", CafeBazaarBilling.buildPurchaseKey("gem", withOrder));
        // Without an orderId, the key is the MD5 of productId, purchaseTime and purchaseToken run
        // together: "gem" + "1000" + "t".
        assertEquals(md5("gem1000t"), GoogleBilling.computeOrderId("gem", noOrder));
        assertEquals(md5("gem1000t"), CafeBazaarBilling.buildPurchaseKey("gem", noOrder));
        String[] testKeys = {GoogleBilling.computeOrderId("android.test.purchased", withOrder),
                GoogleBilling.computeOrderId("android.test.reward", withOrder),
                CafeBazaarBilling.buildPurchaseKey("android.test.purchased", withOrder),
                GoogleBilling.computeOrderId("android.test.purchased", withOrder)};
        for (String key : testKeys) {
            // Test SKUs get 32 hex digits followed by a seconds timestamp, which must be within 5
            // s of now.
            assertTrue(key, key.matches("[0-9a-f]{32}\\d+"));
            assertTrue(key, Math.abs(Long.parseLong(key.substring(32)) - System.currentTimeMillis() / 1000) < 5);
        }
        // The first and fourth keys come from identical calls, so their difference cannot come
        // from the inputs.
        assertNotEquals("each test purchase has its own key", testKeys[0], testKeys[3]);
    }

    static String md5(String text) throws Exception {
        // The %032x format restores the leading zeros that BigInteger drops, giving a full
        // 32-character hex digest.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** flush sends the buffered lines only after enableSending, then switches sending off; the buffer always empties. */
    @Test
    public void payLogSendsOnlyWhenSwitchedOn() throws Exception {
        MRGService.setAppContext(RuntimeEnvironment.getApplication());
        PayLog.log("consumePurchase", "dropped");
        // This flush comes before enableSending, so "dropped" is discarded, not sent.
        PayLog.getInstance().flush();
        PayLog.log("consumePurchase", "kept");
        PayLog.enableSending();
        PayLog.getInstance().flush();
        PayLog.log("consumePurchase", "again");
        // Sending was switched off by the previous flush, so "again" is cleared without a report.
        PayLog.getInstance().flush();
        List<String> reports = new ArrayList<>();
        // The loop polls up to 30 times at 100 ms, and at least 5 times even after a report
        // appears, so a late second report would still be counted.
        for (int i = 0; i < 30 && (reports.isEmpty() || i < 5); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            reports.clear();
            // The lock is held while iterating, so the list is not changed mid-scan.
            synchronized (TransferManager.sendQueue) {
                for (MRGSMap entry : TransferManager.sendQueue) {
                    if ("MRGSPayLog".equals(entry.getFromPath("params", "POST", "Reason"))) {
                        reports.add((String) entry.getFromPath("params", "POST", "Description"));
                    }
                }
            }
        }
        assertEquals(1, reports.size());
        // Only the "kept" line may appear, under the Force send info header: a bracketed field, a
        // number, a dash, then the bracketed tag and the text.
        assertTrue(reports.get(0), reports.get(0).matches("Force send info\\n\\[[^\\n]*\\] \\d+ - \\[consumePurchase\\]:kept\\n"));
    }
}
