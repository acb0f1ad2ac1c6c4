package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.ProductType;

/**
 * The Amazon inventory: the products retrieved and the receipts of the current user.
 */
public class AmazonInventory extends PublicInventory {

    synchronized void erasePurchase(String productId) {
        mPurchaseMap.remove(key(productId));
    }

    synchronized void eraseAllPurchases() {
        mPurchaseMap.clear();
    }

    /**
     * Returns true if a consumable purchase of the product was held (and is now gone).
     */
    synchronized boolean eraseConsumablePurchase(String productId) {
        Purchase purchase = mPurchaseMap.get(key(productId));
        if (purchase == null || !ProductType.CONSUMABLE.toString().equals(purchase.getItemType())) {
            return false;
        }
        mPurchaseMap.remove(key(productId));
        return true;
    }
}
