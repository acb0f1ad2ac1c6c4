package com.telvator.bfglib.bfgpurchase;

/**
 * The Google Play inventory. bfgPurchaseGoogle updates a clone and swaps it in whole.
 */
public class GoogleInventory extends PublicInventory {

    @Override
    public synchronized GoogleInventory clone() {
        GoogleInventory copy = new GoogleInventory();
        copy.mSkuMap.putAll(mSkuMap);
        copy.mPurchaseMap.putAll(mPurchaseMap);
        return copy;
    }
}
