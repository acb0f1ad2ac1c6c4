/*
 * Keeps two maps, one from product id to store listing and one from product id to owned purchase.
 * Every lookup and insert passes the id through key(), so "Coins_1 " and "coins_1" reach the same
 * entry. Each method locks the instance, and only code in this package can add entries.
 */
package com.telvator.bfglib.bfgpurchase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What a store lists (SkuDetails) and what the user owns (Purchase), by product id. Ids are kept
 * trimmed and lower case, as bfgPurchase standardizes them.
 */
public abstract class PublicInventory {
    protected Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    protected Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * A null id throws NullPointerException. Lower-casing uses the device's default locale.
     */
    protected static String key(String productId) {
        return productId.trim().toLowerCase(Locale.getDefault());
    }

    public synchronized SkuDetails getSkuDetails(String productId) {
        return mSkuMap.get(key(productId));
    }

    public synchronized boolean hasDetails(String productId) {
        return mSkuMap.containsKey(key(productId));
    }

    public synchronized boolean hasPurchase(String productId) {
        return mPurchaseMap.containsKey(key(productId));
    }

    /**
     * Returns the map's own key view, not a copy, so it shows entries added later.
     */
    public synchronized Set<String> getSkuDetailsKeySet() {
        return mSkuMap.keySet();
    }

    synchronized void addSkuDetails(SkuDetails skuDetails) {
        mSkuMap.put(key(skuDetails.getSku()), skuDetails);
    }

    /**
     * A null purchase is ignored, and a later purchase with the same normalized id replaces the
     * earlier one.
     */
    synchronized void addPurchase(Purchase purchase) {
        if (purchase != null) {
            mPurchaseMap.put(key(purchase.getSku()), purchase);
        }
    }
}
