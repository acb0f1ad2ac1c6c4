/*
 * Runs one purchase end to end through the "amazon" store on PurchaseHost with the service's
 * static sPaid flag set. It waits for product information, resumes the service, buys COINS, and
 * expects success, an engine result, consumption and a successful status. The flag is cleared
 * after the test so that other tests see an unpaid service.
 */
package com.amazon.device.iap;

import static com.telvator.bfglib.bfgpurchase.PurchaseHost.COINS;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgpurchase.PurchaseHost;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The Amazon store's paid path: only here is the Amazon stand-in set to paid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidAmazonPurchaseTest {
    /**
     * Starts and stops the store and records the notifications it hears.
     */
    private final PurchaseHost host = new PurchaseHost();

    @After
    public void finish() throws Exception {
        // sPaid is static, so it is cleared before the host is finished.
        PurchasingService.sPaid = false;
        host.finish();
    }

    @Test
    public void aPaidPurchaseOfTheCurrentUserSucceedsAndTheGameConsumesIt() throws Exception {
        bfgPurchase store = host.start("amazon");
        // Set once the store has started, before product information is awaited.
        PurchasingService.sPaid = true;
        // This store's product information notification carries "null" as its argument.
        assertTrue(host.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION null"));
        store.resumeUsingService();
        // Resuming posts work to the main looper, which has to run before a purchase can begin.
        ShadowLooper.idleMainLooper();

        assertTrue(store.beginPurchase(COINS));
        assertTrue(host.await("NOTIFICATION_PURCHASE_SUCCEEDED " + COINS));
        assertTrue(PurchaseHost.awaitEngine("purchaseResult(true)"));
        assertTrue(host.await("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED " + COINS));
        // The status JSON reports success for the SKU just bought.
        assertTrue(store.getPurchaseStatusAsJson(COINS).contains("\"IsSuccessful\":true"));
    }
}
