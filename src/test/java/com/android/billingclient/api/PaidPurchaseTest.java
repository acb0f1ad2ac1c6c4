/*
 * Runs paid purchases through the "google" store on PurchaseHost, with BillingClient.sPaidKey as
 * the key that signs purchases. startPaid gives the store one key pair's public half and signs
 * with another pair's private half, so a test chooses whether verification passes. The tests cover
 * a consumed purchase that can be bought again and is reported to the server, a purchase refused
 * for a bad signature, and a non-consumable that blocks a second purchase until it is finished and
 * then restores. The key is cleared after every test.
 */
package com.android.billingclient.api;

import static com.telvator.bfglib.bfgpurchase.PurchaseHost.COINS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.PurchaseHost;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MCPurchaseController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

/**
 * The Google store's paid path: only here is the billing stand-in set to paid, signing with a key
 * pair made by the test, whose public half is given to the store as its key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidPurchaseTest {
    /**
     * A SKU that is not consumed by the game's controller.
     */
    private static final String UNLOCK = "com.telvator.mcgooglef2p.seunlock";
    private final PurchaseHost host = new PurchaseHost();

    @After
    public void finish() throws Exception {
        // The key is static; clearing it stops later tests from being signed as paid.
        BillingClient.sPaidKey = null;
        host.finish();
    }

    /**
     * Each call makes a new RSA pair, so two calls give keys that do not match.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The store started with the store key's public half; the stand-in signs with signingKeys. */
    private bfgPurchase startPaid(KeyPair storeKeys, KeyPair signingKeys) throws Exception {
        // The store starts first; the signing key and store key are set afterwards, before product
        // information arrives.
        bfgPurchase store = host.start("google");
        BillingClient.sPaidKey = signingKeys.getPrivate();
        // The store takes its key as Base64 of the encoded public key.
        PurchaseHost.giveStoreKey(Base64.getEncoder().encodeToString(storeKeys.getPublic().getEncoded()));
        assertTrue(host.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION "));
        return store;
    }

    @Test
    public void aPaidPurchaseSucceedsAndTheGameConsumesIt() throws Exception {
        KeyPair keys = keys();
        bfgPurchase store = startPaid(keys, keys);
        assertTrue(store.beginPurchase(COINS));
        assertTrue(host.await("NOTIFICATION_PURCHASE_SUCCEEDED " + COINS));
        // The engine is told that the purchase succeeded.
        assertTrue(PurchaseHost.awaitEngine("purchaseResult(true)"));
        assertTrue(host.await("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED " + COINS));
        assertTrue(store.getPurchaseStatusAsJson(COINS).contains("\"IsSuccessful\":true"));
        // Consumed, it can be bought again.
        assertTrue(store.canStartPurchase(COINS));
        // The verified purchase is reported.
        for (int i = 0; i < 250 && !GameHost.server().received("events").toString().contains("/purchase/google/v1/"); i++) {
            Thread.sleep(20);
        }
        assertTrue(GameHost.server().received("events").toString().contains("/purchase/google/v1/"));
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsRefused() throws Exception {
        // Signed by one pair but checked against another pair's public key, so verification fails.
        bfgPurchase store = startPaid(keys(), keys());
        assertTrue(store.beginPurchase(COINS));
        // The failure is reported both as a notification and to the engine.
        assertTrue(host.await("NOTIFICATION_PURCHASE_FAILED " + COINS));
        assertTrue(PurchaseHost.awaitEngine("purchaseResult(false)"));
        // The status names the reason as VALIDATION_FAILED.
        assertTrue(store.getPurchaseStatusAsJson(COINS).contains("\"ErrorCode\":\"VALIDATION_FAILED\""));
    }

    @Test
    public void anActivePurchaseBlocksAnotherUntilFinishedAndOnlyNonConsumablesRestore() throws Exception {
        KeyPair keys = keys();
        bfgPurchase store = startPaid(keys, keys);
        // Product information for this SKU is fetched before it can be bought.
        store.acquireProductInformation(UNLOCK);
        assertTrue(host.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION "));
        // Left to the SDK's own finishPurchase, not the game's consumption.
        NSNotificationCenter.defaultCenter().removeObserver(MCPurchaseController.getInstance(), "NOTIFICATION_PURCHASE_SUCCEEDED");
        assertTrue(store.beginPurchase(UNLOCK));
        assertTrue(host.await("NOTIFICATION_PURCHASE_SUCCEEDED " + UNLOCK));
        // An unfinished purchase of this SKU blocks another, and its status says
        // ITEM_ALREADY_OWNED.
        assertFalse(store.canStartPurchase(UNLOCK));
        assertTrue(store.getPurchaseStatusAsJson(UNLOCK).contains("\"ErrorCode\":\"ITEM_ALREADY_OWNED\""));
        assertFalse(store.beginPurchase(UNLOCK));

        // Not consumable: finishing acknowledges it, and it is owned from then on.
        store.finishPurchase(UNLOCK);
        // Once finished, the SKU can be started again.
        assertTrue(store.canStartPurchase(UNLOCK));
        store.resumeUsingService();
        // Runs the work the resume posted to the main looper.
        ShadowLooper.idleMainLooper();
        // Cleared so that only notifications from the restore are checked.
        host.heard.clear();
        store.restorePurchase(UNLOCK);
        assertTrue(host.await("NOTIFICATION_RESTORE_COMPLETED null"));
        // As a non-consumable, the owned SKU is reported as restored.
        assertTrue(host.heard.contains("NOTIFICATION_RESTORE_SUCCEEDED " + UNLOCK));

        // Marking the SKU consumable means a restore no longer reports it.
        store.defineConsumableSKUs(Collections.singleton(UNLOCK));
        host.heard.clear();
        store.restorePurchase(UNLOCK);
        assertTrue(host.await("NOTIFICATION_RESTORE_COMPLETED null"));
        // The only notification is the completion; no SUCCEEDED notification for the SKU is sent.
        assertEquals(Collections.singletonList("NOTIFICATION_RESTORE_COMPLETED null"), host.heard);
    }
}
