/*
 * Flattens a Google or Amazon purchase into event data. Each constructor copies the shared fields
 * through setPurchase, then adds its store's own: the signature for Google, or the receipt id,
 * store user and a 1/0 test flag for Amazon. The other store's fields stay null or 0.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.GooglePurchase;
import com.telvator.bfglib.bfgpurchase.Purchase;

/**
 * A purchase as the purchase service receives it, with the interstitial click that led to it.
 */
public class bfgPurchaseParams extends bfgStandardParams {
    public String productId;
    public String itemType;
    public String price;
    public double priceDouble;
    public String currencyCode;
    public String receipt;
    public String serverTxTime;
    public String signature;
    public String receiptId;
    public String storeUserId;
    public int testTransaction;
    public String channelSource;
    public String channelSourceId;

    public bfgPurchaseParams(AmazonPurchase purchase) {
        setPurchase(purchase);
        receiptId = purchase.getReceiptId();
        storeUserId = purchase.getUserId();
        // A test transaction becomes 1, otherwise 0.
        testTransaction = purchase.getTestTransaction() ? 1 : 0;
    }

    public bfgPurchaseParams(GooglePurchase purchase) {
        setPurchase(purchase);
        signature = purchase.getSignature();
    }

    private void setPurchase(Purchase purchase) {
        productId = purchase.getSku();
        itemType = purchase.getItemType();
        price = purchase.getPrice();
        priceDouble = purchase.getPriceDouble();
        currencyCode = purchase.getCurrencyCode();
        receipt = purchase.getReceipt();
        serverTxTime = purchase.getServerTxTime();
    }

    public void setTracking(bfgInterstitialTrackingParams tracking) {
        // A null tracking leaves both channel fields null, for a purchase not reached through an
        // interstitial.
        if (tracking != null) {
            channelSource = tracking.channelSource;
            channelSourceId = tracking.channelSourceId;
        }
    }
}
