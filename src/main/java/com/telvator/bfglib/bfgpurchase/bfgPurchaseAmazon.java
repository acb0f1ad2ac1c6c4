/*
 * Connects the library's product-id based purchase calls to the Amazon in-app purchasing service.
 * It turns each call into a PurchasingService request and turns the asynchronous responses back
 * into notifications, per-product status codes and cached inventory entries. onCreate must run
 * first to keep the activity; onStart then registers the listener and marks the service started.
 * canStartPurchase refuses every purchase until setCurrentUser has stored a user id, and onResume
 * asks the service for user data. Keys written to the product-information, active-purchase and
 * active-restore tables are product ids trimmed and lower-cased by standardizeProductId.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance session state: the activity, the listener, request and restore bookkeeping
 * and a cached inventory. It also assigns mCurrentUserId and mCurrentUserMarketplace, which are
 * declared in a supertype.
 */
public class bfgPurchaseAmazon extends bfgPurchaseInternal
{
    private static final String TAG = bfgPurchaseAmazon.class.getSimpleName();

    public static final String appstoreName = "Amazon";

    private Activity mActivity;
    /**
     * Created in onStart and registered as the service listener; it is null before that, so
     * restorePurchase must not run before onStart.
     */
    private bfgPurchasingObserver mObserver = null;
    /**
     * Maps a standardized product id to the request id string returned by
     * PurchasingService.purchase. An entry lives from completePurchase until the matching response
     * or cancelPurchase removes it; Hashtable rejects null keys and values.
     */
    private Hashtable<String,String> mActivePurchases = new Hashtable<String,String>();

    // thread-safe collection
    private Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
    
    // cached responses from Amazon server
    private AmazonInventory mInventory = new AmazonInventory();

    /**
     * Does nothing; the activity and the listener are only set by onCreate and onStart.
     */
    bfgPurchaseAmazon()
    {

    }

    /**
     * Reverse lookup that turns a response's request id back into the product id that made it. It
     * scans every key and returns the first whose value equals aFind, or null when nothing matches
     * or either argument is null. Cost grows with table size; if two keys share a value, Hashtable
     * iteration order decides which one comes back.
     */
    public static String findKeyForValue(Hashtable<String,String> aTable, String aFind)
    {
        String theResult = null;
        // The do/while(false) blocks used throughout run exactly once and let break jump straight
        // to the shared return.
        do
        {
            if (bfgAssert.isNotNull(aTable, "table parameter cannot be null in findKeyForValue") == false)
            {
                break;
            }

            if (bfgAssert.isNotNull(aFind, "find parameter cannot be null in findKeyForValue") == false)
            {
                break;
            }
            
            Set<String> keys = aTable.keySet();
            Iterator<String> iterator = keys.iterator();

            while(iterator.hasNext())
            {
                String key = iterator.next();
                String value = aTable.get(key);
                // Hashtable cannot hold null values, so value is never null here.
                if(value.equals(aFind))
                {
                    theResult = key;
                    break;
                }
            }
        }
        while (false);  
        return theResult;
    }

    /**
     * Only stores the activity; a null activity is reported by the assertion and leaves any
     * earlier activity in place.
     */
    @Override
    public void onCreate(Activity theActivity)
    {
        do
        {
            if (bfgAssert.isNotNull(theActivity, "activity parameter cannot be null in setupService") == false)
            {
                break;
            }
            mActivity = theActivity;
        }
        while (false);
    }

    /**
     * Needs onCreate first, since both the observer and the listener registration use mActivity.
     */
    @Override
    public void onStart()
    {
        mObserver = new bfgPurchasingObserver(mActivity);
        // Registers mObserver with the service so its later asynchronous responses reach that
        // observer.
        PurchasingService.registerListener(mActivity, mObserver);
        // The next call casts the shared purchase instance to this class, so it throws
        // ClassCastException unless that instance is the Amazon implementation.
        bfgLog.debug(TAG, "SandBox Mode is: " + PurchasingService.IS_SANDBOX_MODE);
        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onSdkAvailable();
    }

    @Override
    public void onPause()
    {
        // No op right now.  Amazon doesn't provide a way to pause.
    }

    /**
     * Asks for the current user's data each time the activity resumes; the answer arrives
     * asynchronously through the registered listener, not as a return value.
     */
    @Override
    public void onResume()
    {
        PurchasingService.getUserData();
        
    }

    /**
     * Only clears the started flag; it does not undo the listener registration made in onStart.
     */
    @Override
    public void onDestroy()
    {
        // Let the service know we are done with registering listeners
        PurchaseStatus.serviceIsStarted = false;
    }

    /**
     * Wraps one id in a list and defers to the list overload, so the same offline-retry and result
     * rules apply.
     */
    @Override
    public boolean acquireProductInformation(String theProductId)
    {
        boolean theResult = false;
        do
        {
            if (bfgAssert.isNotNull(theProductId, "productId parameter cannot be null in acquireProductInformation(String)") == false)
            {
                break;
            }

            ArrayList<String> temp = new ArrayList<String>();
            temp.add(theProductId);

            theResult = this.acquireProductInformation(temp);
        }
        while (false);  
        return theResult;
    }

    /**
     * Returns true once the product-data request is handed to the service, not when data arrives;
     * the data comes back later through the registered listener. When offline, it registers the
     * ids for a later retry and returns false.
     */
    @Override
    public boolean acquireProductInformation(List<String> theProductIds)
    {
        boolean theResult = false;

        do
        {
            if (bfgAssert.isNotNull(theProductIds, "productIds parameter cannot be null in acquireProductInformation(List)") == false)
            {
                break;
            }

            if (!bfgManager.sharedInstance().checkForInternetConnection(true))
            {
                registerForProductInfoRetry(theProductIds);
                break;
            }
            
            // Building the SKU set and issuing the request are serialized with any other code
            // holding the same lock.
            synchronized (ACQUIRE_PRODUCT_INFO_LOCK)
            {
                Set<String> productSkus;
                try
                {
                    // Copying into a set drops duplicate ids. Ids are sent as given, not
                    // standardized, while replies are stored under standardized SKUs.
                    productSkus = new HashSet<String>(theProductIds);
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, e.getMessage());
                    break;
                }
                PurchasingService.getProductData(productSkus);
            }

            theResult = true;
        }
        while (false);  
        return theResult;
    }

    /**
     * This and the other parameterless variants always fail: they log an error and return null,
     * false or nothing, because a product id is required.
     */
    @Deprecated
    @Override
    public Hashtable<String, Object> productInformation()
    {
        Hashtable<String, Object> theResult = null;
        // Developer ID MUST be passed in or we aren't able to fetch productInfo
        bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature.");

        return theResult;
    }

    /**
     * Returns the table stored by onProductInfoRetrieved for the standardized id, holding price,
     * title and description. It returns null when no data has arrived or the id is null.
     */
    @Override
    public Hashtable<String, Object> productInformation(String theProductId)
    {
        Hashtable<String, Object> theResult = null;
        do
        {
            if (bfgAssert.isNotNull(theProductId, "productId parameter cannot be null in productInformation") == false)
            {
                break;
            }

            theResult = mProductInformation.get(standardizeProductId(theProductId));
        }
        while (false);  
        return theResult;
    }

    @Deprecated
    @Override
    public boolean canStartPurchase()
    {
        boolean theResult = false;

        bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature.");

        return theResult;
    }
    
    /**
     * Runs the pre-purchase checks in a fixed order and stops at the first failure, storing the
     * reason as the product's errorCode; most failures also log a purchase error. The order is:
     * null id, no connection, no logged-in user, empty id, restore in progress, missing product
     * data. The first four record their code under the id as passed and the last two under the
     * standardized id. For example, " Gold " with no fetched data becomes "gold" and fails with
     * ITEM_UNAVAILABLE.
     */
    @Override
    public boolean canStartPurchase(String theProductId)
    {
        boolean theResult = false;
        do /* once */
        {
            if (bfgAssert.isNotNull(theProductId, "productId parameter cannot be null in canStartPurchase") == false)
            {
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "DEVELOPER_ERROR";
                break;
            }

            // check connectivity
            if (bfgConnectivity.connectivityForInternetConnection() == 0)
            {
                bfgLog.d(TAG, "The device is not connected to the internet.");
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "SERVICE_UNAVAILABLE";
                break;
            }
            
            // check to make sure a user is currently logged in
            if (mCurrentUserId == null)
            {
                // mCurrentUserId is only set through setCurrentUser; the saved fallback in
                // getCurrentUser does not count here.
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "BILLING_UNAVAILABLE";
                bfgReporting.sharedInstance().logPurchaseError(17, -1, 1, "", theProductId);
                break;
            }

            // make sure a product id was given
            if (bfgTextUtils.isEmpty(theProductId))
            {
                bfgLog.e(TAG, "Invalid product id, cannot start purchase.");
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "DEVELOPER_ERROR";
                bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", theProductId);
                break;
            }
            
            // check to make sure previous actions for this product (such as a restore) have finished
            theProductId = standardizeProductId(theProductId);
            
            // Blocks purchases of an id whose restore is still outstanding. The entry goes away
            // when a subscription or entitlement receipt for it arrives, or when the last restore
            // batch clears the set.
            if (mActiveRestores.contains(theProductId))
            {
                bfgLog.d(TAG, "bfgPurchase is actively restoring " + theProductId);
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "IN_PROGRESS";
                bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", theProductId);
                break;
            }
              
            // product information verification
            if (!mProductInformation.containsKey(theProductId))
            {
                // Product data must already have been fetched through acquireProductInformation
                // and stored by onProductInfoRetrieved.
                bfgLog.d(TAG, "No product information for " + theProductId);
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "ITEM_UNAVAILABLE";
                bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", theProductId);
                break;
            }

            bfgLog.d(TAG, "Can purchase: " + theProductId);
            theResult = true;
        }
        while (false);
        return theResult;
    }

    @Deprecated
    @Override
    public boolean beginPurchase()
    {
        boolean theResult = false;

        bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature.");

        return theResult;
    }

    /**
     * Does not send the purchase itself: once the checks pass, it hands the standardized id to the
     * verification component. On failure, the errorCode set by canStartPurchase is overwritten
     * with SERVICE_DISCONNECTED, so callers see that code whichever check failed.
     */
    @Override
    public boolean beginPurchase(String theProductId)
    {
        boolean theResult = true;

        // Call canStartPurchase to run all the "should we attempt to start a purchase" checks
        if (!canStartPurchase(theProductId))
        {
            bfgLog.e(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "SERVICE_DISCONNECTED";
            theResult = false;
        }

        if (theResult)
        {
            theProductId = standardizeProductId(theProductId);
            bfgVerificationAmazon.sharedInstance().start(theProductId);
        }

        return theResult;
    }

    /**
     * Sends no request; it only posts the ask-user notification with the standardized id and
     * always returns true. A null id throws NullPointerException inside standardizeProductId.
     */
    @Override
    public boolean _beginPurchase(String theProductId)
    {
        boolean theResult = true;

        theProductId = standardizeProductId(theProductId);

        NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_ASKUSER", theProductId);

        return theResult;
    }


    @Deprecated
    public boolean isPurchaseActive()
    {
        boolean theResult = false;
        
        bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature.");
        
        return theResult;
    }

    /**
     * Keys are stored standardized and this lookup does not standardize, so it matches only ids
     * already in trimmed lower-case form.
     */
    public boolean isPurchaseActive(String theProductId)
    {
        boolean theResult = false;

        do
        {
            if (bfgAssert.isNotNull(theProductId, "productId parameter cannot be null in isPurchaseActive") == false)
            {
                break;
            }

            if(mActivePurchases.containsKey(theProductId))
            {
                theResult = true;
            }
        }
        while (false);  
        return theResult;
    }

    @Deprecated
    @Override
    public void restorePurchase() 
    {
        bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature.");
    }

    /**
     * Wraps one id in a list and defers to the list overload.
     */
    @Override
    public void restorePurchase(String theProductId)
    {
        do
        {
            if (bfgAssert.isNotNull(theProductId, "productId parameter cannot be null in restorePurchase") == false)
            {
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "DEVELOPER_ERROR";
                break;
            }

            List<String> temp = new ArrayList<String>();
            temp.add(theProductId);

            this.restorePurchase(temp);
        }
        while (false);
    }

    /**
     * Sends one purchase-updates request for the whole list, but only when none of its ids is
     * already being restored; otherwise the call is dropped entirely. For example, while "a" is
     * restoring, a call for ["a", "b"] neither adds "b" nor sends a request. A null or empty list
     * is ignored.
     */
    @Override
    public void restorePurchase(List<String> theProductIds)
    {

        do /* once */
        {
            if (bfgAssert.isNotNull(theProductIds, "productIds param cannot be null in restorePurchase") == false)
            {
                break;
            }

            if (theProductIds.size() == 0)
            {
                break;
            }

            boolean theRestoreAlreadyActive = false;

            for (String productId : theProductIds)
            {
                if (mActiveRestores.contains(standardizeProductId(productId)))
                {
                    theRestoreAlreadyActive = true;
                    break;
                }
            }

            if (theRestoreAlreadyActive)
            {
                break;
            }

            // add these ids to restore list
            
            for (String productId : theProductIds)
            {
                // Ids are added before the request is sent, so canStartPurchase already blocks
                // them while it runs.
                mActiveRestores.add(standardizeProductId(productId));
            }
            
            // The restore will succeed, but we won't get our restore notification
            // until one by one for all unlocked Items.
            // That can't be used as a tracking mechanism.
            // Instead we depend on purchaseUpdates.isComplete for the notification
            // that everything has been restored
            mObserver.initiatePurchaseUpdatesRequest(true);
        }
        while (false);
    }
    
    /**
     * Removes a consumable purchase from the cached inventory only, without any service call. The
     * outcome is reported solely through the notification, which carries the id as passed.
     */
    @Override
    public void consumePurchase(String theProductId)
    {
        do /* once */
        {
            if (bfgAssert.isNotNull(theProductId, "productId parameter cannot be null in consumePurchase") == false)
            {
                break;
            }
            
            String theNotification;
            if (mInventory != null && mInventory.eraseConsumablePurchase(theProductId) == true)
            {
                theNotification = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
            }
            else
            {
                theNotification = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
            }
            
            NSNotificationCenter.postNotificationWithParameter(theNotification, theProductId);
        }
        while (false);
        
    }

    /**
     * Sends the real purchase request after re-running canStartPurchase, then records the request
     * id under the standardized id so the response can be matched later. Any failed check ends in
     * a FAILED notification whose status comes from the FAILED request status.
     */
    @Override
    public void completePurchase(String theProductId)
    {
        do
        {
            if (bfgAssert.nullParameter(theProductId, "productId")) break;

            // Make sure that the call to Purchase has been started.
            String requestId = null;
            boolean purchaseRequested = false;
            if (canStartPurchase(theProductId))
            {
                theProductId = standardizeProductId(theProductId);

                // The service returns a RequestId at once; the outcome of the purchase arrives
                // later through the registered listener.
                requestId = PurchasingService.purchase(theProductId).toString();

                if (requestId != null)
                {
                    purchaseRequested = true;
                }
            }
            if (purchaseRequested)
            {
                mActivePurchases.put(theProductId, requestId);
                // IN_PROGRESS marks the product as waiting for the service's response.
                PurchaseStatus.getPurchaseStatus(theProductId).errorCode = "IN_PROGRESS";
                NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_STARTED", theProductId);
            }
            else
            {
                bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", theProductId);
                // On this path the id may still be unstandardized, because standardizing only
                // happens inside the passed check.
                postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", theProductId, theProductId, PurchaseResponse.RequestStatus.FAILED.ordinal());
            }
        }
        while (false);
    }

    @Override
    public void finishPurchase(String theProductId)
    {
        // With Amazon, there is no method to "finish" a purchase.
        // This method has been left empty so it can be called as though it were an android
        // method and not cause an unexpected crash.
    }

    /**
     * Forgets the outstanding request for the id, so isPurchaseActive turns false and later
     * failure responses find no product and are skipped. Nothing is sent to the service.
     */
    public void cancelPurchase(String theProductId)
    {
        do
        {
            if (bfgAssert.isNotNull(theProductId, "productID parameter cannot be null in cancelPurchase") == false)break;
           
            if(mActivePurchases != null && mActivePurchases.containsKey(theProductId)) 
                mActivePurchases.remove(theProductId);
        }
        while (false);      
    }

    /**
     * Builds the receipt string stored on AmazonPurchase from only the product type, receipt id
     * and SKU.
     */
    protected String receiptToJSON(Receipt receipt) throws JSONException
    {
        JSONObject theResult = new JSONObject();
        theResult.put("itemType", receipt.getProductType());
        theResult.put("receiptId", receipt.getReceiptId());
        theResult.put("sku", receipt.getSku());

        return theResult.toString();
    }

    /**
     * When no user is held in memory, falls back to the id last saved under iap_amzn_user_id, with
     * an empty string as the default. It can therefore return a previous session's user.
     */
    @Override
    public synchronized String getCurrentUser()
    {
        String theResult = mCurrentUserId;
        if (theResult == null)
        {
            theResult = (String) bfgSettings.get("iap_amzn_user_id", "");
        }
        
        return theResult;
    }

    /**
     * Every call clears all cached inventory purchases, including a call with null or with the
     * same id. Only a non-null id posts the success notification and is saved; null leaves the
     * saved id untouched.
     */
    @Override
    public void setCurrentUser(String theValue)
    {
        mCurrentUserId = theValue;

        if(mInventory != null)
        {
            mInventory.eraseAllPurchases();
        }
            

        if (theValue != null)
        {
            NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", theValue);
            bfgSettings.set("iap_amzn_user_id", theValue);
        }
        // else, no user information, the user is not logged in 
    }
    
    /**
     * createAmazonPurchaseFromReceipt refuses to build a purchase while this is null, and uses it
     * there as the locale's country.
     */
    @Override
    public void setCurrentUserMarketplace(String theValue)
    {
        mCurrentUserMarketplace = theValue;
    }
    
    @Override
    public boolean postCurrentInventory()
    {
        // Amazon inventory must be retrieved from their servers on initialization process, so no need to post it.
        return true;
    }


    @Override
    public void defineConsumableSKUs(Set<String> skus)
    {
        // Amazon does not have a need to define consumable SKUs on start.
    }

    @Override
    public void forceConsumeAllPurchases()
    {
        // Amazon does not provide a way to consume all purchases programmatically.
    }
    
    /**
     * Called from onStart right after listener registration; it posts initialization success
     * without any further check.
     */
    public void onSdkAvailable()
    {
        NSNotificationCenter.postNotification("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED");
        bfgLog.d(TAG, "BFG SDK - Purchase setup successful");

        //Let Resume know we are ready
        PurchaseStatus.serviceIsStarted = true;
    }

    /**
     * Stores one product's price, title and description under its standardized SKU, replacing any
     * earlier entry, so productInformation and canStartPurchase see the latest data. The inventory
     * copy is written only the first time, so its price stays the first one seen. The
     * product-information notification is posted once per product, without a parameter.
     */
    @Override
    public void onProductInfoRetrieved(Product product)
    {
        if (product == null)
        {
            bfgLog.e(TAG, "Product is null, cannot add to inventory.");
            return;
        }
        
        String theProductCode = null;
        Hashtable<String, Object> theProductInformation = new Hashtable<String, Object>();

        // Price is kept as the store's formatted string; createAmazonPurchaseFromReceipt later
        // parses it into a number.
        theProductInformation.put("price", product.getPrice());
        
        theProductInformation.put("title", product.getTitle());
        theProductInformation.put("description", product.getDescription());
        theProductCode = standardizeProductId(product.getSku());
        mProductInformation.put(theProductCode, theProductInformation);
        
        // store product info to inventory (if not already present to preserve initial acquired price detail)
        if (!mInventory.hasDetails(theProductCode))
        {
            try
            {
                JSONObject json = new JSONObject();
                // The inventory copy keeps the raw SKU, not the standardized one.
                json.put("productId", product.getSku());
                json.put("type", product.getProductType().toString());
                json.put("price", product.getPrice());
                json.put("title", product.getTitle());
                json.put("description", product.getDescription());
                SkuDetails skuDetails = new SkuDetails(product.getProductType().toString(), json.toString());

                mInventory.addSkuDetails(skuDetails);
            }
            catch (JSONException ex)
            {
                // The product stays usable through mProductInformation; only its inventory copy is
                // missing.
                bfgLog.w(TAG, "Error forming SkuDetails to store in Inventory");
            }
        }
        
        NSNotificationCenter.postNotification("NOTIFICATION_PURCHASE_PRODUCTINFORMATION");
    }

    /**
     * Returns null when the receipt or the marketplace is missing. Otherwise it builds the
     * AmazonPurchase from the receipt JSON, the fetched price string and a parsed numeric price.
     * The receipt JSON stays empty on a JSON error, and the price stays empty when no product data
     * was fetched.
     */
    private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String userId)
    {
        AmazonPurchase theResult = null;
        do
        {
            if (receipt == null)
            {
                bfgLog.e(TAG, "Receipt is null, cannot create valid receipt.");
                break;
            }

            if (mCurrentUserMarketplace == null)
            {
                bfgLog.e(TAG, "No marketplace set, cannot create valid receipt.");
                break;
            }

            String theReceipt = "";
            try
            {
                theReceipt = receiptToJSON(receipt);
            }
            catch (JSONException e)
            {
                bfgLog.e(TAG, "Exception creating JSON from receipt info.", e);
            }
             
            String theProductCode = receipt.getSku();

            String thePrice = "";
            Hashtable<String, Object> theProductInfo = mProductInformation.get(standardizeProductId(theProductCode));
            if (theProductInfo != null)
            {
                thePrice = (String) theProductInfo.get("price");
           }

            // Pairs the device language with the marketplace as country. For example, language en
            // and marketplace US give en_US, whose currency format parses "$0.99" to 0.99.
            Locale theLocale = new Locale(Locale.getDefault().getLanguage(), mCurrentUserMarketplace);
            Currency theCurrency = Currency.getInstance("USD");
            NumberFormat theFormat = NumberFormat.getCurrencyInstance(theLocale);
            // Fraction digits are capped at the USD default of 2, whatever the locale's own
            // currency.
            theFormat.setMaximumFractionDigits(theCurrency.getDefaultFractionDigits());

            double thePriceValue = 0.0;
            try 
            {
                thePriceValue = theFormat.parse(thePrice).doubleValue();
            }
            catch(Exception e)
            {
                bfgLog.e(TAG, "Exception getting double value from string price: " + thePrice);
                e.printStackTrace();
                // An empty or unparseable price, such as when no product data exists, ends as 0.0
                // instead of aborting the purchase.
                thePriceValue = 0.0;
            }
            
            // The code comes from the locale's country (USD for en_US), not from the USD instance
            // used for the digit limit.
            String theCurrencyCode = Currency.getInstance(theLocale).toString();

            //-------Create receipt to send to server for procesing-------
            boolean appInSandbox = PurchasingService.IS_SANDBOX_MODE;
            theResult = new AmazonPurchase(
                    receipt.getProductType().toString(),
                    receipt.toString(), 
                    receipt.getSku(), 
                    receipt.getReceiptId(), 
                    userId, appInSandbox, 
                    theCurrencyCode);

            theResult.setReceipt(theReceipt);
            theResult.setPrice(thePrice);
            theResult.setCurrencyCode(theCurrencyCode);
            theResult.setPriceDouble(thePriceValue);

        }
        while (false);      

        return theResult;
    }

    /**
     * Maps the response's request id back to its product with findKeyForValue and removes the
     * pending entry. SUCCESSFUL adds the purchase to the inventory and passes it to verification
     * even when no pending entry matches. ALREADY_PURCHASED is reported as a restore success, and
     * FAILED, INVALID_SKU and NOT_SUPPORTED post a purchase failure with different reporting
     * arguments. Non-success statuses are skipped when no pending entry matches.
     */
    @Override
    public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse)
    {
        Receipt receipt = purchaseResponse.getReceipt();
        String requestId = purchaseResponse.getRequestId().toString();
        final PurchaseResponse.RequestStatus purchaseStatus = purchaseResponse.getRequestStatus();
        String theProductCode = null;

        switch (purchaseStatus) {
            case SUCCESSFUL:
                // A successful Product Purchase has completed
                if (receipt != null)
                {
                    AmazonPurchase newPurchase = createAmazonPurchaseFromReceipt(receipt, purchaseResponse.getUserData().getUserId());

                    if (mInventory != null)
                        mInventory.addPurchase(newPurchase);

                    // When the request id is unknown, the null product code is rejected by the
                    // null check in cancelPurchase.
                    theProductCode =findKeyForValue( mActivePurchases, requestId);
                    cancelPurchase(theProductCode); // Remove when finished so we know which purchases we are still waiting for.
                    bfgVerificationAmazon.sharedInstance().onPurchaseFinished(newPurchase); // Start the verification for this Purchase.
                }
                break;

            case ALREADY_PURCHASED:
                bfgLog.e(TAG, "User already owns product.");
                theProductCode = findKeyForValue(mActivePurchases, requestId);
                if (theProductCode != null)
                {
                    cancelPurchase(theProductCode); // Remove when finished so we know which purchases we are still waiting for.
                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_RESTORE_SUCCEEDED", theProductCode, theProductCode, purchaseStatus.ordinal());
                }
                break;

            case FAILED:
                bfgLog.e(TAG, "Purchase task failed");
                theProductCode = findKeyForValue(mActivePurchases, requestId);
                if (theProductCode != null)
                {
                    cancelPurchase(theProductCode); // Remove when finished so we know which purchases we are still waiting for.
                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", theProductCode, theProductCode, purchaseStatus.ordinal());
                    // The reporting call's second argument differs per failure kind: 1 here, 2 for
                    // an invalid SKU and 4 for not supported.
                    bfgReporting.sharedInstance().logPurchaseError(5, 1, 4, "", theProductCode);
                }
                break;

            case INVALID_SKU:
                bfgLog.e(TAG, "Invalid SKU.");
                theProductCode = findKeyForValue(mActivePurchases, requestId);
                if (theProductCode != null)
                {
                    cancelPurchase(theProductCode); // Remove when finished so we know which purchases we are still waiting for.
                    bfgReporting.sharedInstance().logPurchaseError(5, 2, 4, "", theProductCode);
                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", theProductCode, theProductCode, purchaseStatus.ordinal());
                }
                break;

            case NOT_SUPPORTED:
                bfgLog.e(TAG, "Not supported");
                theProductCode = findKeyForValue(mActivePurchases, requestId);
                if (theProductCode != null)
                {
                    cancelPurchase(theProductCode); // Remove when finished so we know which purchases we are still waiting for.
                    bfgReporting.sharedInstance().logPurchaseError(5, 4, 4, "", theProductCode);
                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", theProductCode, theProductCode, purchaseStatus.ordinal());
                }
                break;
            default:
                bfgLog.w(TAG, "Unexpected/unsupported PurchaseResponse type");
                break;
        }
    }
    
    /**
     * This is called once all PurchaseUpdate tasks is complete. Put any tasks you have to do once all PurchaseUpdates is complete
     */
    public void onPurchaseUpdatesLastBatchProcessed()
    {
        // Clears every outstanding restore, including ids whose receipts never came back, so
        // canStartPurchase stops blocking them.
        mActiveRestores.clear();          
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0);
    }
    

    /**
     * Handles one batch of restore results. A canceled receipt posts a revoke with code -101 and
     * drops its SKU from the inventory. Every other receipt marks its product restored with
     * SUCCESS; only subscriptions and entitlements also leave mActiveRestores, post a restore
     * success and enter the inventory. Other product types stay in mActiveRestores until the last
     * batch clears them.
     */
    @Override
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        final String currentUserId = purchaseUpdatesResponse.getUserData().getUserId();

        switch (purchaseUpdatesResponse.getRequestStatus()) 
        {
            case SUCCESSFUL:
            
                // A successful request has returned information that should be parsed 
                // and made avialable to to your application through your UI
                
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts())
                {
                    String thePid = receipt.getSku();
                    thePid = standardizeProductId(thePid);
                    
                    if(receipt.isCanceled() == true)
                    {
                        postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_REVOKED", thePid, thePid, -101);
                        if (mInventory != null)
                        {
                            // The inventory is addressed by the raw SKU here, while the
                            // notification uses the standardized id.
                            mInventory.erasePurchase(receipt.getSku());
                        }

                    }
                    else
                    {
                        // Mark the product as restored
                        PurchaseStatus theStatus = PurchaseStatus.getPurchaseStatus(thePid);
                        theStatus.isRestored = true;
                        theStatus.errorCode = "SUCCESS";

                        switch(receipt.getProductType()) 
                        {
                        case SUBSCRIPTION:
                        case ENTITLED:
                            if (mActiveRestores.contains(thePid))
                                mActiveRestores.remove(thePid);
                            NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_RESTORE_SUCCEEDED", thePid);

                            // Uses the user id from this response, not mCurrentUserId.
                            AmazonPurchase currentPurchase = createAmazonPurchaseFromReceipt(receipt, currentUserId);

                            if (mInventory != null)
                            {
                                mInventory.addPurchase(currentPurchase);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                
                break;
            case FAILED:
                // This is not ideal, we don't know what failed, so
                // just send out some kind of notification.
                // Our api is heavily reliant on sending the failed pid
                NSNotificationCenter.postNotification("NOTIFICATION_RESTORE_FAILED");
                // mActiveRestores is not cleared here, so the requested ids stay blocked until
                // onPurchaseUpdatesLastBatchProcessed runs.
                break;
                
            default:
                break;
        }
        
    }

    @Override
    public String getAppstoreName()
    {
        return appstoreName;
    }

    /**
     * Inserts the support id read from the BFGCONST_AMAZON_SUPPORT_ID string resource into the URL
     * template.
     */
    @Override
    public String getSupportURL()
    {
        return "https://www.publisher-VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_AMAZON_SUPPORT_ID"));
    }

    /**
     * Returns the live cached inventory, not a copy, so later consumes, revokes and user changes
     * show through it.
     */
    @Override
    public PublicInventory getVolatileInventory()
    {
        return mInventory;
    }

    /**
     * Only logs an error; no request is sent.
     */
    @Override
    public void completeSubscriptionPurchase(String theProductId)
    {
        bfgLog.e(TAG, "completeSubscriptionPurchase() is not currently supported for Amazon");
    }

    /**
     * Trims surrounding whitespace and lower-cases with the device's default locale, so "
     * Gold_Pack " becomes "gold_pack". It throws NullPointerException on null, which is why
     * callers check for null first.
     */
    private String standardizeProductId(String theProductId)
    {
        theProductId = theProductId.trim();
        return theProductId.toLowerCase(Locale.getDefault());
    }
    
    /**
     * Sets the product's errorCode from the numeric response code before posting, so anything
     * reacting to the notification reads the updated status. Callers pass the product id both as
     * the parameter and as the status key.
     */
    private void postNotificationAndUpdatePurchaseStatus(String theNotification, Object theValue, String theProductId, int theResponseCode)
    {
        PurchaseStatus theStatus = PurchaseStatus.getPurchaseStatus(theProductId);
        theStatus.translateAmazonResponseCodeToErrorCode(theResponseCode);
        
        NSNotificationCenter.postNotificationWithParameter(theNotification, theValue);
    }
}
