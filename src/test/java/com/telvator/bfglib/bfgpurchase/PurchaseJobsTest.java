/*
 * Drives bfgPurchase through PurchaseHost. Each test starts the game activity with a fresh store
 * of the named type and listens for purchase notifications as "NAME object" lines. Because results
 * arrive asynchronously, it polls for those lines with await, or for engine calls with
 * awaitEngine. The Google store stays unusable until a store key is supplied, while the Amazon
 * store initializes without a key but needs a resumed service for its user. The @After method
 * resets the store to google and stops the activity, so each test begins from the same state.
 */
package com.telvator.bfglib.bfgpurchase;

import static com.telvator.bfglib.bfgpurchase.PurchaseHost.COINS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * bfgPurchase's jobs as the game SDK calls them, the billing stand-ins answering unpaid. Same
 * Robolectric config as MainActivityTest, so the native libraries load in one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseJobsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own host and its heard
     * list starts empty.
     */
    private final PurchaseHost host = new PurchaseHost();

    @After
    public void finish() throws Exception {
        host.finish();
    }

    /**
     * Shared setup for the Google tests. It waits for the product-information notice, whose object
     * prints as empty, so each test starts only after the game's startup price request has been
     * answered.
     */
    private bfgPurchase startGoogleWithAKey() throws Exception {
        bfgPurchase store = host.start("google");
        PurchaseHost.giveStoreKey("a-test-key");
        assertTrue(host.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION "));
        return store;
    }

    @Test
    public void googleBillingStartsOnlyOnceAStoreKeyArrives() throws Exception {
        bfgPurchase store = host.start("google");
        assertEquals("Google", store.getAppstoreName());
        // The Play key stays hidden: decryption fails and the store reports it.
        assertTrue(host.await("NOTIFICATION_BILLING_INITIALIZE_FAILED Decryption of purchase key failed"));
        // Before a key arrives, no purchase can begin.
        assertFalse(store.canStartPurchase(COINS));

        PurchaseHost.giveStoreKey("a-test-key");
        assertTrue(host.await("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED null"));
        // The game then asks for its prices; the stand-in knows none.
        assertTrue(PurchaseHost.awaitEngine("addLotInfo(pileofcoins, )"));
        assertTrue(store.canStartPurchase(COINS));
    }

    @Test
    public void productInformationIsKeptUnderTheStandardizedSku() throws Exception {
        bfgPurchase store = startGoogleWithAKey();
        // Clearing drops the product-information line already heard during setup, so the await
        // below can only match the notice for the new request.
        host.heard.clear();
        assertTrue(store.acquireProductInformation("Com.Telvator.McGoogleF2p.BagOfGold"));
        assertTrue(host.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION "));

        // Lookups are trimmed and lower-cased: " COM.telvator.mcgooglef2p.BAGOFGOLD " finds the
        // entry stored as com.telvator.mcgooglef2p.bagofgold, whose title equals that id.
        assertEquals("com.telvator.mcgooglef2p.bagofgold", store.productInformation(" COM.telvator.mcgooglef2p.BAGOFGOLD ").get("title"));
        assertEquals("", store.productInformation(COINS).get("price"));
        // A product never requested has no entry at all, rather than an empty one.
        assertNull(store.productInformation("com.telvator.mcgooglef2p.unasked"));
    }

    @Test
    public void anUnpaidPurchaseFailsToTheGame() throws Exception {
        bfgPurchase store = startGoogleWithAKey();
        // A true result only means the flow started; the outcome arrives through notifications and
        // engine calls.
        assertTrue(store.beginPurchase(COINS));
        // The game completes the purchase when asked; the stand-in ends it as cancelled.
        assertTrue(host.await("NOTIFICATION_PURCHASE_ASKUSER " + COINS));
        assertTrue(host.await("NOTIFICATION_PURCHASE_FAILED " + COINS));
        assertTrue(PurchaseHost.awaitEngine("purchaseResult(false)"));

        // The last purchase status of the product is kept as JSON and can still be read after the
        // failure.
        JSONObject status = new JSONObject(store.getPurchaseStatusAsJson(COINS));
        assertEquals(COINS, status.getString("ProductId"));
        assertEquals("USER_CANCELED", status.getString("ErrorCode"));
        assertTrue(status.getBoolean("IsCanceled"));
        assertFalse(status.getBoolean("IsSuccessful"));
    }

    @Test
    public void restoringWithNothingOwnedOnlyCompletes() throws Exception {
        bfgPurchase store = startGoogleWithAKey();
        // The list is cleared so the equality check below proves that, with nothing owned, restore
        // posts no success notice, only the completion.
        host.heard.clear();
        store.restorePurchase(Collections.singletonList(COINS));
        assertTrue(host.await("NOTIFICATION_RESTORE_COMPLETED null"));
        assertEquals(Collections.singletonList("NOTIFICATION_RESTORE_COMPLETED null"), host.heard);
    }

    @Test
    public void anAmazonStoreNamedByTheConfigRunsTheSameWay() throws Exception {
        // The amazon store needs no key, so initialization succeeds without giveStoreKey.
        bfgPurchase store = host.start("amazon");
        assertEquals("Amazon", store.getAppstoreName());
        assertTrue(host.await("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED null"));
        assertTrue(PurchaseHost.awaitEngine("addLotInfo(pileofcoins, )"));
        assertEquals("", store.productInformation(COINS).get("price"));
        // The sandbox user arrives on resume; a purchase needs one.
        assertFalse(store.canStartPurchase(COINS));
        // Resuming fetches the user; idling the looper lets its notification arrive before the
        // check.
        store.resumeUsingService();
        ShadowLooper.idleMainLooper();
        assertTrue(host.heard.contains("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED " + store.getCurrentUser()));

        assertTrue(store.beginPurchase(COINS));
        assertTrue(host.await("NOTIFICATION_PURCHASE_ASKUSER " + COINS));
        assertTrue(host.await("NOTIFICATION_PURCHASE_FAILED " + COINS));
        assertTrue(PurchaseHost.awaitEngine("purchaseResult(false)"));
        // The unpaid purchase is recorded here with ErrorCode FAILURE, where the Google store
        // records USER_CANCELED.
        assertTrue(store.getPurchaseStatusAsJson(COINS).contains("\"ErrorCode\":\"FAILURE\""));

        host.heard.clear();
        store.restorePurchase(COINS);
        assertTrue(host.await("NOTIFICATION_RESTORE_COMPLETED null"));
        // Consuming a product that was never bought fails, with the product id as the
        // notification's object.
        store.consumePurchase(COINS);
        assertTrue(host.await("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED " + COINS));
    }
}
