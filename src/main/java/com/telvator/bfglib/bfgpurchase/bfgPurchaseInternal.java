/*
 * Adds shared purchase state on top of bfgPurchase. initialize() stores the chosen store subclass
 * in sInstance and runs that instance's own initialize(). Subclasses implement _beginPurchase and
 * getSupportURL, and Amazon results reach the empty callback hooks. Product ids asked for while
 * offline collect in a ProductInfoRetry. It listens for the connectivity notification and replays
 * the ids once through acquireProductInformation(List).
 */
package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The store-independent part of bfgPurchase. initialize() picks the store named by the app's
 * configuration; Google is used unless it names Amazon.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase {

    protected static final Object ACQUIRE_PRODUCT_INFO_LOCK = new Object();

    /** Product information by product id: each entry holds price, title, description (and more per store). */
    protected Hashtable<String, Hashtable<String, Object>> mProductInformation = new Hashtable<String, Hashtable<String, Object>>();
    /**
     * Returned by getCurrentUser and null until set.
     */
    protected String mCurrentUserId;
    protected String mCurrentUserMarketplace;

    /**
     * One retry object per instance. Its own monitor guards its id set, both here and inside
     * notification_connectivity_changed.
     */
    private final ProductInfoRetry mProductInfoRetry = new ProductInfoRetry();

    public static void initialize(String appStore) {
        // The match ignores case, so "AMAZON" also selects Amazon. Null or any other value selects
        // Google.
        if (bfgStoreType.amazon.name().equalsIgnoreCase(appStore)) {
            sInstance = new bfgPurchaseAmazon();
        } else {
            sInstance = new bfgPurchaseGoogle();
        }
        // Runs on the new instance, which has already replaced any earlier one in sInstance.
        sInstance.initialize();
    }

    public abstract boolean _beginPurchase(String productId);

    public abstract String getSupportURL();

    @Override
    @Deprecated
    public boolean acquireProductInformation() {
        bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature.");
        return false;
    }

    @Override
    public String getCurrentUser() {
        return mCurrentUserId;
    }

    // Amazon results; the Amazon store overrides these.
    public void onProductInfoRetrieved(Product product) {
    }

    public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }

    /**
     * Product information asked for while offline is asked for again once the network is back.
     */
    protected void registerForProductInfoRetry(List<String> productIds) {
        synchronized (mProductInfoRetry) {
            // The observer is added only while no ids are pending, so it is not registered again
            // for each offline request.
            if (mProductInfoRetry.productIds.isEmpty()) {
                NSNotificationCenter.defaultCenter().addObserver(mProductInfoRetry, "notification_connectivity_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION");
            }
            // The LinkedHashSet drops duplicates and keeps first-asked order. For example, [a, b]
            // then [b, c] queues a, b, c.
            mProductInfoRetry.productIds.addAll(productIds);
        }
    }

    public class ProductInfoRetry {
        final Set<String> productIds = new LinkedHashSet<String>();

        public void notification_connectivity_changed(NSNotification notification) {
            // Still offline: the ids stay pending and the observer stays registered for the next
            // change.
            if (!bfgConnectivity.networkIsAvailable()) {
                return;
            }
            List<String> retry;
            // The ids are copied and cleared under the lock, so ids added during the retry start a
            // new batch and register the observer again. The request itself runs outside the lock.
            synchronized (this) {
                retry = new ArrayList<String>(productIds);
                productIds.clear();
                NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION");
            }
            if (!retry.isEmpty()) {
                acquireProductInformation(retry);
            }
        }
    }
}
