/*
 * Singleton that connects the billing library's notifications to the game's Callback class and
 * keeps the shared purchase state. The constructor subscribes handler methods by name to
 * NSNotificationCenter. When billing initializes, mBillingAvailable is set and prices are
 * requested for every SKU in skuList. When product information arrives, prices go to
 * Callback.addLotInfo, every SKU is consumed and all SKUs are restored. A purchase starts in
 * beginPurchase, which records skuCurrent, and the succeeded, failed and restore handlers report
 * to Callback and clear or set that static field.
 */
package com.telvator.mcgooglef2p;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class MCPurchaseController
{
    private static final String TAG = "MCPurchaseController";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MCPurchaseController instance;

    /**
     * Set only by the billing-initialize-succeeded handler; until then resume, stop, onDestroy
     * cleanup and requestProductInfo do nothing.
     */
    private boolean mBillingAvailable = false;
    /**
     * Grows by one entry on each successful purchase, with duplicates kept because add is
     * unconditional; nothing in this class removes entries.
     */
    public static List<String> ownedSkus = new ArrayList<String>();

    /**
     * Prefix for bare product names, replaced by startPurchasingService with the package name plus
     * '.'; for example 'caseofcoins' becomes that prefix followed by 'caseofcoins'.
     */
    private static String skuBegin = "com.telvator.mcgooglef2p.";

    /**
     * Full SKU of the purchase started by beginPurchase or of the last restored item; empty means
     * neither is pending, and notification_purchase_succeeded then forwards the SKU to
     * Callback.startPurchaseViaPlayhaven.
     */
    private static String skuCurrent = "";

    /**
     * Fixed-size list built once at class load from the initial skuBegin, so later changes to
     * skuBegin do not change these entries; it drives price lookup, consumption and restore.
     */
    public static List<String> skuList = Arrays.asList(new String[] {
        skuBegin + "pileofcoins",
        skuBegin + "clueofdiamonds",
        skuBegin + "sackofdiamonds",
        skuBegin + "pileofdiamonds",
        skuBegin + "clueofcoins",
        skuBegin + "caseofcoins",
        skuBegin + "caseofdiamonds",
        skuBegin + "dungeonofcoins",
        skuBegin + "dungeonofdiamonds",
        skuBegin + "vaultofcoins",
        skuBegin + "vaultofdiamonds",
        skuBegin + "drawbridgeofcoins",
        skuBegin + "moatofcoins",
        skuBegin + "drawbridgeofdiamonds",
        skuBegin + "mansionofdiamonds",
        skuBegin + "moatofdiamonds",
        skuBegin + "manorofcoins",
        skuBegin + "mansionofcoins",
        skuBegin + "manorofdiamonds",
        skuBegin + "fortressofcoins",
        skuBegin + "castleofcoins",
        skuBegin + "fortressofdiamonds",
        skuBegin + "castleofdiamonds"});

    /**
     * SKU whose purchase waits for product information; it is cleared when information or failure
     * arrives for the same SKU, compared without case.
     */
    private String virtualGoodPurchaseInProgressID;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MCPurchaseController getInstance()
    {
        if (instance == null)
        {
            instance = new MCPurchaseController();
        }

        return instance;
    }

    /**
     * If bfgManager is not initialized it returns without subscribing, and because getInstance
     * caches this instance, later calls do not retry the subscription.
     */
    private MCPurchaseController()
    {
        // must have bfgManager
        if (!bfgManager.isInitialized())
        {
            Log.d(TAG, "Attempting to create InAppBillingController, but bfgManager not initialized.  Finishing.");
            return;
        }

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();

        // Each handler is named by a string, so renaming one of these public methods requires
        // changing its string here too.
        center.addObserver(this, "notification_gotuserid", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        center.addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        center.addObserver(this, "notification_productinformation_failed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        center.addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        center.addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        center.addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        center.addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        center.addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
        center.addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        center.addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        center.addObserver(this, "notification_billing_init_failed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
        center.addObserver(this, "notification_consume_succeeded", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", null);
        center.addObserver(this, "notification_consume_failed", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", null);
        center.addObserver(this, "notification_bfgudid_updated", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        center.addObserver(this, "notification_placement_payload", "BFG_NOTIFICATION_PLACEMENT_PAYLOAD", null);
    }

    /**
     * Resetting skuBegin after setup changes how beginPurchase and notification_restore_succeeded
     * expand bare names.
     */
    public void startPurchasingService(Activity activity)
    {
        bfgPurchase.sharedInstance().setupService(activity);
        skuBegin = activity.getApplicationContext().getPackageName() + ".";
    }

    public void resumeService()
    {
        if (mBillingAvailable)
        {
            bfgPurchase.sharedInstance().resumeUsingService();
        }
    }

    public void stopService()
    {
        if (mBillingAvailable)
        {
            bfgPurchase.sharedInstance().stopUsingService();
        }
    }

    /**
     * Removes every subscription of this instance and then cleans up the service; an
     * IllegalStateException from cleanup is swallowed so that destroy still completes.
     */
    public void destroy()
    {
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        if (center != null)
        {
            center.removeObserver(this);
        }
        try
        {
            bfgPurchase.sharedInstance().cleanupService();
        }
        catch (IllegalStateException e)
        {
            // ignored
        }
    }

    protected String getBuyWallID() {
        return bfgUtils.getAppIdentifier().toLowerCase() + ".seunlock";
    }

    protected String getConsumableID() {
        return bfgUtils.getAppIdentifier().toLowerCase() + ".consumable";
    }

    /**
     * Resumes without checking mBillingAvailable, unlike resumeService and onResume.
     */
    public void notification_application_resumed(NSNotification notification)
    {
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    public void notification_unlock_reward(NSNotification notification) {
        // No execution is required here
        return;
    }

    /**
     * Order: start any purchase deferred for this SKU, push each known price to Callback, request
     * consumption of every SKU, then restore through onProductInformationAcquired.
     */
    public void notification_productinformation(NSNotification notification)
    {
        Log.i(TAG, "notification_productinformation.");
        // The notification object is the SKU, and beginPurchase runs before the field is cleared.
        if (this.virtualGoodPurchaseInProgressID != null && this.virtualGoodPurchaseInProgressID.equalsIgnoreCase((String) notification.getObject()))
        {
            beginPurchase(this.virtualGoodPurchaseInProgressID);
            this.virtualGoodPurchaseInProgressID = null;
        }
        for(String sku : skuList){
            Hashtable<String, Object> prod = bfgPurchase.sharedInstance().productInformation(sku);
            // The lot key is the text after the last dot, so
            // 'com.telvator.mcgooglef2p.caseofcoins' gives 'caseofcoins'; an entry missing 'price'
            // or 'title' throws on toString.
            if (prod != null)
            {
                String price = prod.get("price").toString();
                String desc = prod.get("title").toString();
                // update lot price
                // cut off the leading package prefix
                Callback.addLotInfo(sku.substring(sku.lastIndexOf('.') + 1), price);
            }
        }
        // Consumption is requested for every listed SKU, owned or not; the consume notifications
        // only log the result.
        for(String sku : skuList){
           bfgPurchase.sharedInstance().consumePurchase(sku);
        }
        onProductInformationAcquired(notification);
    }

    public void notification_productinformation_failed(NSNotification notification)
    {
        Log.i(TAG, "notification_productinformation_failed.");
        // The deferred purchase is dropped without reporting any result to Callback.
        if (this.virtualGoodPurchaseInProgressID != null && this.virtualGoodPurchaseInProgressID.equalsIgnoreCase((String) notification.getObject()))
        {
            // we have no product info, just give up
            this.virtualGoodPurchaseInProgressID = null;
        }
    }

    /**
     * Completes the purchase at once without prompting; the object is the SKU.
     */
    public void notification_askuser(NSNotification notification) {
        bfgPurchase.sharedInstance().completePurchase((String)notification.getObject());
    }

    /**
     * Records and consumes the SKU and reports success unless consumePurchase throws. The SKU is
     * forwarded to startPurchaseViaPlayhaven only when skuCurrent is empty, meaning neither
     * beginPurchase nor a restore set it. skuCurrent is cleared afterwards either way.
     */
    public void notification_purchase_succeeded(NSNotification notification) {
        String sku = (String) notification.getObject();
        ownedSkus.add(sku);
        boolean success = true;
        bfgPurchase billing = bfgPurchase.sharedInstance();
        try {
            billing.consumePurchase(sku);
        } catch (Exception e) {
            success = false;
        }

        Callback.purchaseResult(success);

        if (skuCurrent == null || skuCurrent.isEmpty())
        {
            Callback.startPurchaseViaPlayhaven(sku);
        }

        skuCurrent = "";
    }

    public void consumePurchase(String sku){
        bfgPurchase.sharedInstance().consumePurchase(sku);
    }

    /**
     * Clearing skuCurrent makes a later success count as not started here, so that success is
     * forwarded.
     */
    public void notification_purchase_failed(NSNotification notification)
    {
        Callback.purchaseResult(false);
        skuCurrent = "";
    }

    /**
     * A name without a dot gets skuBegin, so 'vaultofcoins' becomes skuBegin + 'vaultofcoins'.
     * Storing it in skuCurrent keeps the next purchase success from being forwarded.
     */
    public void notification_restore_succeeded(NSNotification notification)
    {
        String skuPlus = (String)notification.getObject();
        if (!skuPlus.contains(".")) {
            skuCurrent = skuBegin + skuPlus;
        }
        else {
            skuCurrent = skuPlus;
        }

        Callback.purchaseResult(true);
    }

    public void notification_restore_failed(NSNotification notification)
    {
        Callback.purchaseResult(false);
    }


    /**
     * The object must be a Hashtable holding 'purchaseProductID'; if the key is missing, toString
     * throws.
     */
    public void notification_playhaven_virtual_good_promotion(NSNotification notification) {
        Hashtable<String,Object> object = (Hashtable<String,Object>) notification.getObject();
        String purchaseProductID = object.get("purchaseProductID").toString();

        Callback.startPurchaseViaPlayhaven(purchaseProductID);
    }


    /**
     * Returns whether the library accepted the request; the information arrives later through
     * notification_productinformation.
     */
    public boolean getInfo(String productId){
        return bfgPurchase.sharedInstance().acquireProductInformation(productId);
    }

    /**
     * Expands bare names like the restore handler, records skuCurrent and starts the purchase. If
     * the library refuses, failure is reported at once and skuCurrent is reset, so no success
     * handler sees a stale value.
     */
    public void beginPurchase(String sku)
    {
        String platform = bfgSettings.getString("app_store", null);

        String skuPlus;
        if (!sku.contains(".")) {
            skuPlus = skuBegin + sku;
        }
        else {
            skuPlus = sku;
        }
        skuCurrent = skuPlus;

        if(!bfgPurchase.sharedInstance().beginPurchase(skuPlus)){
            Callback.purchaseResult(false);
            skuCurrent = "";
        }
    }

    public void restorePurchase(String sku)
    {
        bfgPurchase.sharedInstance().restorePurchase(sku);
    }

    /**
     * Does nothing until product information has been received once; the state it sets returns to
     * IDLE in onPurchaseRestoreCompleted.
     */
    public void restorePurchase()
    {
        if (productInfoReceived) {
            state = State.RESTORING_PURCHASES;
            bfgPurchase.sharedInstance().restorePurchase(skuList);
            Log.d(TAG, "onProductInformationAcquired: reject (already received)");
        }
    }

    public void notification_gotuserid(NSNotification notification){
        Log.i(TAG, "Notification got user id " + notification.getObject());
    }
    public void notification_billing_init_succeeded(NSNotification notification){
        Log.i(TAG, "Notification billing init succeeded.");
        // Enabling billing first lets later resume, stop and product requests go through before
        // prices load.
        mBillingAvailable = true;
        loadPrices();
    }
    public void notification_billing_init_failed(NSNotification notification){
        Log.i(TAG, "Notification billing init failed.");
    }
    public void notification_consume_succeeded(NSNotification notification){
        Log.i(TAG, "Notification consuming succeeded ");
    }
    public void notification_consume_failed(NSNotification notification){
        Log.i(TAG, "Notification consuming failed.");
    }
    public void notification_bfgudid_updated(NSNotification notification){
        Log.i(TAG, "notification_bfgudid_updated " + UDIDManager.bfgUDID());
    }
    public void notification_placement_payload(NSNotification notification){
        Log.i(TAG, "Notification placement payload " + (String)notification.getObject());
    }

    /**
     * Set after the first restore pass in onProductInformationAcquired succeeds; later passes
     * restore without logging prices.
     */
    private boolean productInfoReceived = false;
    /**
     * Only assigned and logged in onPurchaseFailed; no branch in this class depends on it.
     */
    private enum State { IDLE, RESTORING_PURCHASES, STARTING_PURCHASE, ASKING_USER }

    private State state = State.IDLE;

    public void onStart()
    {

    }

    /**
     * Sets up billing with the parent activity; any exception is logged and swallowed.
     */
    public void onCreate(Activity parent)
    {
        Log.d(TAG, "onCreate");

        try
        {
            bfgPurchase.sharedInstance().setupService(parent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreate: " + e.getMessage());
        }
    }
    public void onResume() {
        if (mBillingAvailable)
        {
            bfgPurchase.sharedInstance().resumeUsingService();
        }
    }

    public void onPause() {
        if (mBillingAvailable)
        {
            bfgPurchase.sharedInstance().stopUsingService();
        }    }

    /**
     * Unlike destroy, this leaves the notification subscriptions in place and skips cleanup before
     * billing initializes.
     */
    public void onDestroy() {
        if (mBillingAvailable)
        {
            bfgPurchase.sharedInstance().cleanupService();
        }    
    }

    /**
     * Hands the result to the library and forces a new product request. When the library reports
     * the result as handled, it also restores purchases. If handleActivityResult throws, handled
     * stays false and the forced request is skipped.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult");
        boolean handled = false;
        try
        {
            handled = bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
            requestProductInfo(true);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onActivityResult: "  + e.getMessage());
        }

        if (!handled)
        {
            Log.d(TAG, "onActivityResult : not handled");
        }
        else
        {
            bfgPurchase.sharedInstance().restorePurchase();
            Log.d(TAG, "onActivityResult : handled, restore");
        }
    }


    private Integer productInfo = null;

    /**
     * Results come back through notification_productinformation or the failure handler.
     */
    public void loadPrices()
    {
        try {
            bfgPurchase.sharedInstance().acquireProductInformation(skuList);
            productInfo = skuList.size()-1;
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadPricesException: " + e.getMessage());
        }
    }

    /**
     * Both branches restore every SKU. Only the first pass logs prices and then sets
     * productInfoReceived. If that pass throws, the flag stays false, so the next call repeats it.
     */
    public void onProductInformationAcquired(NSNotification notification) {
        Log.d(TAG, "onProductInformationAcquired");
        List<String> skuOwned = getMergedSKUs();

        if (productInfoReceived)
        {
             Log.d(TAG, "onProductInformationAcquired: restore all");
             state = State.RESTORING_PURCHASES;
             bfgPurchase.sharedInstance().restorePurchase(skuOwned);
             Log.d(TAG, "onProductInformationAcquired: reject (already received)");
             return;
        }

        try
        {
            for (String skuId : skuOwned)
            {
                Hashtable<String, Object> prod = bfgPurchase.sharedInstance().productInformation(skuId);
                if (prod != null)
                {
                    Log.d(TAG, "onProductInformationAcquired: id: " + skuId + ", price: " + prod.get("price").toString());
                }
            }
            Log.d(TAG, "onProductInformationAcquired: restore all");
            state = State.RESTORING_PURCHASES;
            bfgPurchase.sharedInstance().restorePurchase(skuOwned);
        if (!productInfoReceived)
        {
                productInfoReceived = true;
                Log.d(TAG, "onProductInformationAcquired: set info received");
        }

        }
        catch (Exception e)
        {
            Log.e(TAG, "onProductInformationAcquired: " + e.getMessage());
        }
    }

    public void onProductInformationFailed(NSNotification notificationl) {
        Log.d(TAG, "onProductInformationFailed");
    }

    public void onPurchaseRestoreSucceeded(NSNotification notification) {
        try
        {
            String skuId = (String) notification.getObject();
            Log.d(TAG, "onPurchaseRestoreSucceeded: " + skuId);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPurchaseRestoreSucceeded: " + e.getMessage());
        }
    }

    public void onPurchaseRestoreFailed(NSNotification notification) {
        try
        {
            String skuId = (String) notification.getObject();
            Log.d(TAG, "onPurchaseRestoreFailed: " + skuId);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPurchaseRestoreFailed: " + e.getMessage());
        }
    }

    public void onPurchaseRestoreCompleted(NSNotification notification) {
        Log.d(TAG, "onPurchaseRestoreCompleted");
        state = State.IDLE;
    }

    /**
     * The SKU is captured as final so that the Runnable on the parent view controller's UI thread
     * can complete it.
     */
    public void onPurchaseAskUser(NSNotification notification) {
        Log.d(TAG, "onPurchaseAskUser");
        state = State.ASKING_USER;
        final String sku = (String) notification.getObject();

        try
        {
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onPurchaseAskUser: complete " + sku);
                    bfgPurchase.sharedInstance().completePurchase(sku);
                }
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPurchaseAskUser: " + e.getMessage());
        }
    }

    /**
     * Finish runs before consume on the UI thread; if finish throws, consume is skipped and only a
     * log line is written.
     */
    public void onPurchaseSucceeded(NSNotification notification) {
        Log.d(TAG, "onPurchaseSucceeded");
        state = State.IDLE;
        final String sku = (String) notification.getObject();

        try
        {
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Log.d(TAG, "onPurchaseSucceeded: finish " + sku);
                        bfgPurchase.sharedInstance().finishPurchase(sku);
                        Log.d(TAG, "onPurchaseSucceeded: consume " + sku);
                        bfgPurchase.sharedInstance().consumePurchase(sku);
                    }

                    catch (Exception e)
                    {
                        Log.d(TAG, "onPurchaseSucceeded: can't finish purchase");
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPurchaseSucceeded: " + e.getMessage());
        }
    }

    /**
     * Returns to IDLE and, when bfgManager is initialized, asks it to check connectivity.
     */
    public void onPurchaseFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseFailed: at state " + state);
        state = State.IDLE;
        if (bfgManager.isInitialized()) bfgManager.sharedInstance().checkForInternetConnection(false);
    }

    public void onPurchaseConsumeSucceeded(NSNotification notificatin) {
        Log.d(TAG, "onPurchaseConsumeSucceeded");
    }

    public void onPurchaseConsumeFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseConsumeFailed");
    }

    /**
     * The purchaseProductID entry from a Hashtable object goes through beginPurchase. Errors are
     * logged with the cause when the message is null.
     */
    public void onPlayhavenStartPurchase(NSNotification notification) {
        Log.d(TAG, "onPlayhavenStartPurchase");
        try
        {
            Hashtable<String,Object> object = (Hashtable<String,Object>) notification.getObject();
            String purchaseProductID = object.get("purchaseProductID").toString();
            Log.d(TAG, "onPlayhavenStartPurchase: " + purchaseProductID);
            beginPurchase(purchaseProductID);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onPlayhavenStartPurchase:" + ((e.getMessage() == null) ? e.getCause().toString() : e.getMessage()));
        }
    }

    /**
     * Returns a new modifiable copy, since skuList itself is fixed-size.
     */
    private List<String> getMergedSKUs()
    {
        List<String> skuMerged = new ArrayList<String>();
        skuMerged.addAll(skuList);

        return skuMerged;
    }

    /**
     * Skips the request when billing is unavailable, or when information was already received and
     * forceReset is false. Otherwise it requests every SKU on the parent view controller's UI
     * thread.
     */
    private void requestProductInfo(boolean forceReset)
    {
        Log.d(TAG, "requestProductInfo");
        if (!mBillingAvailable)
        {
            Log.d(TAG, "requestProductInfo: reject (billing does not available)");
            return;
        }

        if (productInfoReceived && !forceReset)
        {
            Log.d(TAG, "requestProductInfo: reject (already received)");
            return;
        }

        try
        {
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<String> skus = getMergedSKUs();
                    if (!bfgPurchase.sharedInstance().acquireProductInformation(skus))
                    {
                        Log.d(TAG, "requestProductInfo: failed");
                    }

                }
            });

        }
        catch (Exception e)
        {
            Log.e(TAG, "requestProductInfo: " + e.getMessage());
        }
    }

    private void logPurchaseFB(final String sku)
    {
        Log.d(TAG, "logPurchaseFB: " + sku);

        Log.e(TAG, "logPurchaseFB: logger not initialized!");
    }
}
