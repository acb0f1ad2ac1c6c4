package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public abstract class bfgPurchase implements LifecycleObserver {

    protected static final String TAG = "bfgPurchase";

    private static final Gateway sGateway = new Gateway(TAG);

    public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";

    public enum bfgStoreType {
        google,
        amazon,
        debug
    }

    // Purchase Failed Notification.
    // UserInfo Data:
    //      Domain: (NSString*) storefront specific
    //      Code:   (int) storefront specifc
    //      Extended: (NSObject) storefront specific
    public static final String NOTIFICATION_PURCHASE_FAILED                      = "NOTIFICATION_PURCHASE_FAILED";

    // Purchase Started Notification
    // UserInfo Data:
    //      Quantity: (int) 1
    public static final String NOTIFICATION_PURCHASE_STARTED                     = "NOTIFICATION_PURCHASE_STARTED";

    // Purchase cancelled or could not be started
    public static final String NOTIFICATION_PURCHASE_NOTALLOWED                  = "NOTIFICATION_PURCHASE_NOTALLOWED";

    // Product Information Notification
    // UserInfo Data:
    //      Payload: (NSArray<PublicProductInfo *> *)
    //               list of PublicProductInfo
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION          = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";

    // Product request failed
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED   = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";

    // Purchase Revoked Notification
    // UserInfo Data:
    //      Quantity: (int) amount of revoked purchases
    //      productId: list of product IDs for revoked purchases
    public static final String NOTIFICATION_PURCHASE_REVOKED                     = "NOTIFICATION_PURCHASE_REVOKED";

    // Purchase Succeeded with Receipt notification
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT      = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";

    // Purchase Succeeded Notification
    // UserInfo Data:
    //      Quantity: (int) 1
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED                   = "NOTIFICATION_PURCHASE_SUCCEEDED";

    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED       = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";

    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED          = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";

    // Restore Completed notification
    // A user-initiated request to restore purchases has completed
    public static final String NOTIFICATION_RESTORE_COMPLETED                    = "NOTIFICATION_RESTORE_COMPLETED";

    // Restore Succeeded Noficiation
    public static final String NOTIFICATION_RESTORE_SUCCEEDED                    = "NOTIFICATION_RESTORE_SUCCEEDED";

    // Restore Failed Notification
    public static final String NOTIFICATION_RESTORE_FAILED                       = "NOTIFICATION_RESTORE_FAILED";

    // Billing Initialization Succeeded Notification
    public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED         = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";

    // Billing Initialization Failed Notification
    public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED            = "NOTIFICATION_BILLING_INITIALIZE_FAILED";

    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED     = "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED";

    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_FAILED        = "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED";

    public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED         = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";

    public static final String NOTIFICATION_PURCHASE_ASKUSER                     = "NOTIFICATION_PURCHASE_ASKUSER";

    @SuppressWarnings("WeakerAccess")
    public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

    /**
     * Volatile because sharedInstance() reads it without a lock. The value written before the
     * gateway opens is the one waiting callers see.
     */
    protected static volatile bfgPurchase sInstance;

    /**
     * When true, the Lifecycle drives onResume, onPause and onDestroy, and the deprecated methods
     * become no-ops so each hook runs once per event. When the flag is false, setupService calls
     * onStart itself.
     */
    private boolean observingLifecycle;

    /**
     * Opens the gateway so that callers waiting in sharedInstance() may proceed.
     */
    public synchronized void initialize() {
        sGateway.open();
    }

    /**
     * Waits on the shared static gateway before checking the instance, so a caller that arrives
     * before initialize() blocks instead of failing. Once the gateway is open, a missing instance
     * throws immediately.
     */
    public static bfgPurchase sharedInstance() throws IllegalStateException {
        sGateway.waitUntilOpen();
        if (sInstance == null) {
            bfgLog.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
            throw new IllegalStateException("bfgManager not initialized!  You must call bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
        }
        return sInstance;
    }

    /**
     * Setup the bfgSDK service to begin processing purchases.
     *
     * @param activity The activity independent of the background service
     */
    public void setupService(Activity activity) {
        // Call the specific implementation of setupService for the store type we are using
        this.onCreate(activity);

        // If the activity is a lifecycle owner, we can register as a lifecycle observer so
        // all lifecycle logic is handled automagically.
        // Any activity extending FragmentActivity or AppCompatActivity is a lifecycle owner.
        if (activity instanceof FragmentActivity) {
            // AppCompatActivity extends FragmentActivity, so AppCompatActivity instances also take
            // this branch.
            this.observingLifecycle = true;
            ((FragmentActivity) activity).getLifecycle().addObserver(this);
        } else if (activity instanceof AppCompatActivity) {
            this.observingLifecycle = true;
            ((AppCompatActivity) activity).getLifecycle().addObserver(this);
        }
        else
        {
            // If we get here, the lifecycle must be driven through the deprecated methods, which
            // have no start: the store starts here.
            this.observingLifecycle = false;
            this.onStart();
        }
    }

    /**
     * Prepare bfgPurchase for use.
     *
     * This must be called in sync with the app lifecycle.
     * In order for this to happen automagically, you must use either AppCompatActivity or FragmentActivity.
     *
     * @deprecated
     */
    @Deprecated
    public void resumeUsingService() {
        // Skipped when a Lifecycle is observed, so onResume is not called a second time for one
        // resume.
        if (!this.observingLifecycle) {
            this.onResume();
        }
    }

    /**
     * Gets the current purchase status for the product.
     * Product must be provisioned in the app store account.
     * Application must be initialized before calling this method.
     * @param productId
     * @return HashMap<String, Object>
     */
    @SuppressWarnings("unused")
    public HashMap<String, Object> getPurchaseStatus(String productId) {
        // Uses the same lookup as getPurchaseStatusAsJson and differs only in the output form, a
        // map here and a JSON string there.
        return PurchaseStatus.getPurchaseStatus(productId).toDictionary();
    }
    /**
     * Gets the current purchase status for the product.
     * Product must be provisioned in the app store account.
     * Application must be initialized before calling this method.
     * @param productId
     * @return JSON string
     */
    @SuppressWarnings("unused")
    public String getPurchaseStatusAsJson(String productId) {
        return PurchaseStatus.getPurchaseStatus(productId).toJson();
    }

    /**
     * This method notifies the BFGSDK that purchasing is no longer needed.  This is typically
     * used when the application is no longer the main focus.
     *
     * @deprecated
     */
    @Deprecated
    public void stopUsingService() {
        // Skipped when observing, because the ON_PAUSE event already called onPause.
        if (!this.observingLifecycle) {
            this.onPause();
        }
    }

    /**
     * Clean up the bfgSDK service when it is no longer needed.  This typically will be called
     * during the main activity's exit.
     *
     * @deprecated
     */
    @Deprecated
    public void cleanupService() {
        // Skipped when observing, because ON_DESTROY already called onDestroy. This method does
        // not remove the observer.
        if (!this.observingLifecycle) {
            onDestroy();
        }
    }
    
    /**
     * Package-private, so only subclasses in this package can implement it. setupService calls it
     * before any lifecycle callback.
     */
    abstract void onCreate(Activity activity);

    /**
     * Pass an activity result to the bfgSDK.  This is typically necessary to handle logic
     * for the purchase.
     * 
     * @param requestCode
     *      The int request code when requesting the activity.
     * @param resultCode
     *      The int response code from the user's activity
     * @param data
     *      The Intent containing the results of the activity
     * @return
     *      True if the result was handled, false otherwise.
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    /**
     * The observed Lifecycle calls these hooks only after setupService registers this object. For
     * a plain Activity, only the deprecated methods reach onResume, onPause and onDestroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    abstract void onStart();

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    abstract void onResume();

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    abstract void onPause();

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    abstract void onDestroy();

    /**
     * Begins a purchase for the given SKU
     * 
     * @param skuId
     *      The SKU to begin a purchase for
     * @return
     *      False if the purchase could not start, true otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public abstract boolean beginPurchase(String skuId);
    /**
     * Begins a standard purchase for the full game SKU
     * 
     * @return
     *      False if the bfgFullGame SKU could not be found, true otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public abstract boolean beginPurchase();

    public abstract void restorePurchase(String skuId);
    public abstract void restorePurchase(List<String> skuIdList);
    /**
     * Attempts to restore all purchases that were made through the bfgPurchase system previously.
     */
    public abstract void restorePurchase();

    /**
     * Aquire product information for the given SKUs
     * 
     * @param skuIdList
     *      The list of SKUs to acquire information for
     * @return
     *      False if product information could not be acquired, true otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public abstract boolean acquireProductInformation(List<String> skuIdList);
    /**
     * Aquire product information for the given SKU
     * 
     * @param skuId
     *      The SKU to acquire information for
     * @return
     *      False if product information could not be acquired, true otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public abstract boolean acquireProductInformation(String skuId);
    /**
     * Aquire product information for all known bfgSDK SKUs
     *
     * @return
     *      False if product information could not be acquired, true otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public abstract boolean acquireProductInformation();

    /**
     * Acquires a Dictionary of product information for all known bfgSDK SKUs
     * 
     * @return
     *      Dictionary containing SKU information or null if not known.  Dictionary will be bfgProductInformation.
     */
    public abstract Hashtable<String, Object> productInformation();
    /**
     * Acquires a Dictionary of product information for the given bfgSDK SKU
     *
     * @param skuId
     *      SKU identifier to lookup
     * @return
     *      Dictionary containing SKU information or null if not known.  Dictionary will be a bfgProductInformation object.
     */
    public abstract Hashtable<String, Object> productInformation(String skuId);
    
    /**
     * Sets the current user to an Amazon user.  This is a debug method only.
     * 
     * @param userId
     *      The User ID to set as the current user.
     */
    public abstract void setCurrentUser(String userId);
    /**
     * Gets the current user to an Amazon user.  This is a debug method only.
     * 
     * @return
     *      The user id set, if any
     */
    public abstract String getCurrentUser();

    public abstract void setCurrentUserMarketplace(String newMarketplace);

    /**
     * Get the current appstore name
     * @return appstore name
     */
    public abstract String getAppstoreName();

    /**
     * Force a confume on a purchase so that the user can purchase that item again.
     *
     * @param sku The identifier of the store item.
     */
    public abstract void consumePurchase(String sku);

    public abstract void defineConsumableSKUs(Set<String> consumables);

    /**
     * Force consume for all non-rev purchases.
     */
    public abstract void forceConsumeAllPurchases();

    public abstract void completePurchase(String sku);

    public abstract void completeSubscriptionPurchase(String sku);

    public abstract void finishPurchase(String sku);

    public abstract PublicInventory getVolatileInventory();

    public abstract boolean postCurrentInventory();

    /**
     * The overload without an ID is kept for older callers. New code passes the product ID.
     */
    @Deprecated
    public abstract boolean canStartPurchase();
    public abstract boolean canStartPurchase(String productID);

}
