/*
 * Connects the shared purchase layer to the Google Play Billing library. A BillingClient is built
 * on the first activity passed to onCreate, and the connection starts only once a decrypted store
 * key and a network are both present; after a successful setup, owned purchases are queried.
 * Product details land in two places: googleSkuDetailsList, used to launch billing flows, and a
 * cloned GoogleInventory from which mProductInformation is rebuilt. Purchase updates from the
 * library and from queries go through processPurchasesUpdated, which checks signatures and parks
 * purchases in pendingGooglePurchases until finishPurchase consumes or acknowledges them. Callers
 * learn results only through NSNotificationCenter notifications and PurchaseStatus entries keyed
 * by trimmed, lower-cased product ids.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * bfgPurchaseGoogle is the Google Play Billing implementation of bfgPurchaseInternal.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal {

    private static final String TAG = bfgPurchaseGoogle.class.getSimpleName();
    /**
     * Value returned by getAppstoreName.
     */
    public static final String appstoreName = "Google";

    /**
     * The constructor registers both of these names with the same handler,
     * notification_iab_key_decrypt, which tells them apart only by whether the notification object
     * is null.
     */
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";

    // Product ids whose purchases are consumed when the purchase is finished. Set through defineConsumableSKUs()
    protected Set<String> autoConsumableSkus = new HashSet<>();

    /**
     * Created once in onCreate and set to null in onDestroy only when it reports ready; every
     * billing call in this class goes through this field.
     */
    private BillingClient billingClient;
    /**
     * Reassigned to a filled clone by processSkuDetailsResponse; recordNonConsumablePurchase,
     * restorePurchase and getVolatileInventory all use whichever instance is current when they
     * run.
     */
    private GoogleInventory googleInventory = new GoogleInventory(); // contains information about available products and about products that are owned already / Google side information
    /**
     * Library SkuDetails objects keyed by standardized product id. launchBillingFlow needs these
     * objects, and canStartPurchase and processPurchasesUpdated treat an id that is absent here as
     * an unknown product. The initial capacity is taken from the inventory size at construction.
     */
    private HashMap<String, com.android.billingclient.api.SkuDetails> googleSkuDetailsList = new HashMap<>(googleInventory.getSkuDetailsKeySet().size());

    /**
     * Set only by the first onCreate call; a different activity is ignored until onDestroy clears
     * this.
     */
    private Activity owningActivity = null;

    // Note "shouldStartBillingSystem" signals a persistent intent to start the billing system.
    // "billingIsInitialized" signals an active connection to Google Play.
    private AtomicBoolean shouldStartBillingSystem = new AtomicBoolean(false);
    /**
     * Signature-checked purchases that are not finished yet, keyed by their first SKU, so each
     * product id holds at most one. While an id is present, canStartPurchase refuses a new
     * purchase of it. The entry is removed by confirmPurchaseAsync, by a successful consume
     * response, or by a network loss.
     */
    private HashMap<String, Purchase> pendingGooglePurchases = new HashMap<String, Purchase>();
    /**
     * Order ids already handed to consume or acknowledge; processPurchasesUpdated skips
     * unacknowledged purchases whose order id is here, so a requery that still reports them
     * unacknowledged does not post a second success.
     */
    private HashSet<String> completedOrderIds = new HashSet<>();
    /**
     * Payloads stored by the deprecated completePurchase overload; createBfgGooglePurchase looks
     * them up by the purchase's first SKU.
     */
    private HashMap<String, String> purchaseDeveloperPayload = new HashMap<String, String>();
    /**
     * Set to true in processBillingSetupFinished; shouldStartBilling requires it to be false, and
     * checkForPendingPurchases and forceConsumeAllPurchases require it to be true.
     */
    private boolean billingIsInitialized = false;
    /**
     * Product id from the last successful beginPurchase; it names the failed product when a failed
     * update arrives with no purchase list.
     */
    private String currentProductId = null;
    /**
     * Limits the init-failure notification for a missing network to the first offline attempt; a
     * successful setup sets it back to true.
     */
    boolean sendInitFailedNotificationIfNoNetwork = true;
    /**
     * Only logs the outcome. confirmPurchaseAsync has already removed the pending entry and
     * recorded the order id before this runs.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                bfgLog.w(TAG, String.format("Google failed to acknowledge purchase completion. Error was (%d) '%s'", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            } else {
                bfgLog.debug(TAG, "Purchase acknowledged by Google and completed");
            }
        }
    };
    /**
     * Finds the SKU by scanning pendingGooglePurchases for the token, which is why
     * consumePurchaseAsync leaves the entry in place until this response arrives. If the map was
     * cleared in the meantime, for example by a network loss, the response is only logged.
     */
    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            String currentSku = findSkuByPurchaseToken(purchaseToken);
            if(!bfgTextUtils.isEmpty(currentSku)) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingResponseCode.OK) {
                    bfgLog.debug(TAG, String.format("Consumed %s", currentSku));
                    // Removal happens only on success, so after a failed consume the id stays
                    // pending and canStartPurchase keeps refusing new purchases of it.
                    pendingGooglePurchases.remove(currentSku);
                    NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", currentSku);
                } else {
                    bfgLog.debug(TAG, String.format("Consumption of %s failed: '%s'", currentSku, billingResult.getDebugMessage()));
                    // Unlike the success case, the payload here is the message text rather than
                    // the SKU.
                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", String.format("Consumption of %s failed: '%s'", currentSku, billingResult.getDebugMessage()), currentSku, responseCode);
                }
            }else {
                bfgLog.d(TAG,String.format("Didn't find SKU for a purchase (%s). Should never happen", purchaseToken));
            }

        }
    };
    /**
     * A null value means no decrypted key is stored yet; startBillingIfStopped then requests one
     * and waits for notification_iab_key_decrypt to fill this in.
     */
    private String googleStoreKey = bfgSettings.getString("android_store_key", null);

    /**
     * Default Constructor.
     */
    bfgPurchaseGoogle() {
        // Both decrypt outcomes go to one handler; connectivity changes drive the retries of
        // startBillingIfStopped.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED);

        // Register for Connectivity Changes
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_connectivity_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION");
    }

    @Override
    void onCreate(Activity activity) {
        // Proceeds only for a non-null activity: as its other uses in this class show,
        // bfgAssert.nullParameter returns true when the argument is null.
        if( ! bfgAssert.nullParameter(activity, "activity")) {
            if (owningActivity == null) {
                owningActivity = activity;
                // The listener sends every purchase update from launched flows to
                // processPurchasesUpdated, the same method that purchase queries feed.
                billingClient = BillingClient
                        .newBuilder(owningActivity)
                        .setListener(new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                                processPurchasesUpdated(billingResult, purchases);
                            }
                        })
                        .enablePendingPurchases()
                        .build();
                // The intent flag has to be set before the call, or startBillingIfStopped returns
                // at its first check.
                shouldStartBillingSystem.set(true);
                startBillingIfStopped();
            } else {
                // A repeat call with the same activity is accepted silently; only a different
                // activity is logged.
                boolean secondRequestIsTheSameActivity = (activity == owningActivity);
                if (!secondRequestIsTheSameActivity) {
                    bfgLog.e(TAG, "The caller attempted to start the same billing service from two different activities. Ignored");
                }
            }
        }
    }

    @Override
    void onStart() {
        // Each onStart is a retry point for a connection that earlier gates blocked or that
        // failed.
        startBillingIfStopped();
    }

    /**
     * Three gates run in order: a host activity, a client and a pending start request; then a
     * store key; then a network. Each early return relies on a later event calling again, namely
     * the decrypt notification, the connectivity notification, or onStart and onResume.
     */
    private void startBillingIfStopped() {
        // Test for a host Activity and check whether an attempt to start the system has been requested
        if (owningActivity == null || billingClient == null || !shouldStartBilling()) {
            return;
        }

        // Make sure that we have the decrypted key first. Just sit tight until one of the notification functions
        // calls startBillingIfStopped() again to retry
        String iabPubKey = googleStoreKey;
        if (iabPubKey == null) {
            // Returns without starting; once a key is stored, the retry comes from
            // notification_iab_key_decrypt.
            bfgUtils.getAndroidStoreKey();
            return;
        }

        // If there's no current network connection, don't try to start. The Connectivity mechanism
        // will ensure that we try again when the connection comes back.
        if (! networkIsAvailable()) {
            // Only the first offline attempt posts a failure. processBillingServiceDisconnected
            // also sets the start request again, so the connectivity handler can retry later.
            if (sendInitFailedNotificationIfNoNetwork) {
                sendInitFailedNotificationIfNoNetwork = false;
                processBillingServiceDisconnected();
            }
            return;
        }

        // If make it here, there isn't a current connection to Google but all the prereqs to initiating one have been met (e.g., internet connectivity) so try to start one.
        shouldStartBillingSystem.set(false);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                processBillingSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                processBillingServiceDisconnected();
            }
        });
    }

    /**
     * True only when a start has been requested and no setup has succeeded.
     */
    private boolean shouldStartBilling() {
        return shouldStartBillingSystem.get() && !billingIsInitialized;
    }

    private void processBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
            // Set flag that is checked elsewhere to confim successful initialization
            NSNotificationCenter.postNotification("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED");
            // The flag is set right after the success notification is posted and before the
            // owned-purchase query below, which requires it.
            billingIsInitialized = true;
            // PurchaseStatus.serviceIsStarted is a static shared with the rest of the purchase
            // layer.
            PurchaseStatus.serviceIsStarted = true;
            sendInitFailedNotificationIfNoNetwork = true;
            // Picks up purchases that finished while the client was not connected, for example a
            // pending payment that has since cleared.
            checkForPendingPurchases();
        } else {
            // Send notification when billing service fails
            NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_BILLING_INITIALIZE_FAILED", billingResult.getDebugMessage());
            bfgLog.d(TAG, "Failed to connect to billing. Server returned " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            bfgLog.e(TAG, "Make sure you're logged in with a valid test account.");
            PurchaseStatus.serviceIsStarted = false;
            // Arms a retry for the next onStart, onResume or connectivity change.
            shouldStartBillingSystem.set(true);
        }
    }

    /**
     * Serves both a real service disconnect and the first offline start attempt, with the same
     * notification and status for each.
     */
    private void processBillingServiceDisconnected() {
        bfgCrashlytics.getInstance().log("onBillingServiceDisconnected - Unable to start purchasing. Will try again on next Activity resume");
        NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_BILLING_INITIALIZE_FAILED", "Billing service disconnected");
        PurchaseStatus.serviceIsStarted = false;
        shouldStartBillingSystem.set(true);
    }


    @Override
    void onPause() {

    }

    @Override
    void onResume() {
        // Requeries owned purchases, or tries to start billing if no connection is ready yet.
        checkForPendingPurchases();
    }

    /**
     * Queries in-app and subscription purchases as two separate calls. Each callback passes only
     * an OK, non-empty list to processPurchasesUpdated, so an empty result sends no notification.
     */
    private void checkForPendingPurchases() {
        if (billingIsInitialized && billingClientIsReady()) {
            // Check for in-app purchases.
            billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && purchasesList != null && purchasesList.size() > 0) {
                        processPurchasesUpdated(billingResult, purchasesList);
                    }
                }
            });
            // Check for Subscription purchases too.
            billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && purchasesList != null && purchasesList.size() > 0) {
                        processPurchasesUpdated(billingResult, purchasesList);
                    }
                }
            });
        } else {
            startBillingIfStopped();
        }
    }

    @Override
    void onDestroy() {
        // A client that is not ready stays assigned, but clearing owningActivity still lets the
        // next onCreate build a new client.
        if (billingClientIsReady()) {
            billingClient.endConnection();
            billingClient = null;
            shouldStartBillingSystem.set(false);
        }
        owningActivity = null;
    }

    /**
     * Tells the internals to automatically consume any purchases for the item ids supplied in the autoConsumeSkus parameter.
     */
    @Override
    public void defineConsumableSKUs(Set<String> autoConsumeSkus) {
        // The caller's set object itself is stored, so ids that consumePurchase adds later go into
        // it; null becomes a new empty set.
        if (autoConsumeSkus != null) {
            this.autoConsumableSkus = autoConsumeSkus;
        } else {
            this.autoConsumableSkus = new HashSet<String>();
        }
    }

    @Override
    @Deprecated
    public boolean canStartPurchase() {
        // The deprecated overload always refuses.
        return false;
    }

    @Override
    public boolean acquireProductInformation(String productId) {
        // Wraps the single id in a list and uses the list overload.
        if (bfgAssert.nullParameter(productId, "productId")) {
            return false;
        }
        List<String> productIds = new ArrayList<String>();
        productIds.add(productId);
        return acquireProductInformation(productIds);
    }

    @Override
    public boolean acquireProductInformation(List<String> productIds) {
        if (bfgAssert.nullParameter(productIds, "productIds")) {
            return false;
        }
        // When offline, registerForProductInfoRetry is called and false is returned. When online,
        // true means only that the request was sent; the result comes as
        // NOTIFICATION_PURCHASE_PRODUCTINFORMATION or its _FAILED form.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            registerForProductInfoRetry(productIds);
            return false;
        }
        // Ids are lower-cased here but not trimmed; on success the notification carries an empty
        // string as payload.
        updateInventory(listToLowerCase(productIds), "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "");
        return true;
    }


    @Override
    @Deprecated
    public Hashtable<String, Object> productInformation() {
        // The deprecated overload always returns null.
        return null;
    }

    @Override
    public Hashtable<String, Object> productInformation(String productId) {
        if (bfgAssert.nullParameter(productId, "productId")) {
            return null;
        }

        // Null was rejected above, so this branch handles only the empty string; lookups use the
        // standardized form of the id.
        if (!TextUtils.isEmpty(productId)) {
            // Each value is the five-key table (price, priceMicros, currency, title, description)
            // built in updateProductInformationFromUpdatedInventory.
            return (Hashtable<String, Object>) mProductInformation.get(standardizeProductId(productId));
        } else {
            bfgLog.d(TAG, "Unexpected empty productId in productInformation");
            return null;
        }
    }

    /**
     * Short form with a fixed failure notification and isRefresh false, so the success payload is
     * notificationObject.
     */
    private void updateInventory(final List<String> skuList, final String successNotification, final Object notificationObject) {
        updateInventory(skuList, successNotification, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", notificationObject, false);
    }

    /**
     * Copies the library's fields into the SDK's own SkuDetails. The price in micros becomes a
     * double by dividing by one million; for example, 1990000 micros gives 1.99.
     */
    private SkuDetails createBfgSkuDetailsFromGoogleSkuDetails(com.android.billingclient.api.SkuDetails googleSkuDetails) {
        SkuDetails bfgSkuDetails = new SkuDetails();

        bfgSkuDetails.mItemType = bfgSkuDetails.mType = googleSkuDetails.getType();
        bfgSkuDetails.mSku = googleSkuDetails.getSku();
        bfgSkuDetails.mPrice = googleSkuDetails.getPrice();
        bfgSkuDetails.mTitle = googleSkuDetails.getTitle();
        bfgSkuDetails.mDescription = googleSkuDetails.getDescription();
        bfgSkuDetails.mJson = googleSkuDetails.getOriginalJson();
        bfgSkuDetails.mCurrencyCode = googleSkuDetails.getPriceCurrencyCode();
        bfgSkuDetails.mPriceMicros = Long.toString(googleSkuDetails.getPriceAmountMicros());
        bfgSkuDetails.mPriceDouble = googleSkuDetails.getPriceAmountMicros() / 1000000.0;

        return bfgSkuDetails;
    }

    /**
     * With a null skuList, the builder gets neither a product list nor a type. Only INAPP is
     * queried here.
     */
    private void updateInventory(final List<String> skuList, final String successNotification, final String failureNotification, final Object notificationObject, final boolean isRefresh) {
        final SkuDetailsParams.Builder skuBuilder = SkuDetailsParams.newBuilder();
        if (skuList != null) {
            skuBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        }
        billingClient.querySkuDetailsAsync(skuBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<com.android.billingclient.api.SkuDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Identify any SKUS that were requested but not returned
                            String errorText = ErrorSkus.buildLogString(skuList, skuDetailsList);
                            if (errorText != null) {
                                bfgLog.d(TAG, errorText);
                                bfgLog.d(TAG, "Please make sure your product(s) are fully set up and completed, including, for example, setting the required tax info");
                            }

                            // Runs before the success notification so that observers of it already
                            // see the updated maps.
                            processSkuDetailsResponse(skuDetailsList);

                            // A refresh from postCurrentInventory posts the inventory itself;
                            // other callers get back the object they passed in.
                            final Object payload = (isRefresh ? googleInventory : notificationObject);

                            NSNotificationCenter.postNotificationWithParameter(successNotification, payload);
                        } else {
                            bfgLog.d(TAG, "Failed to acquire product info. Server returned " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                            // A failure leaves googleInventory, mProductInformation and
                            // googleSkuDetailsList unchanged.
                            NSNotificationCenter.postNotificationWithParameter(failureNotification, notificationObject);
                        }
                    }
                });
    }

    /**
     * Fills a clone and then reassigns both mProductInformation and googleInventory, so neither is
     * replaced until the new data is complete. googleSkuDetailsList, however, is updated in place
     * during the loop.
     */
    private void processSkuDetailsResponse(List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        GoogleInventory tempInventory = googleInventory.clone();
        updateInventoryWithUpdatedProductDetails(tempInventory, skuDetailsList);
        mProductInformation = updateProductInformationFromUpdatedInventory(tempInventory);
        googleInventory = tempInventory;
    }

    /**
     * Adds each returned product to the inventory clone and to googleSkuDetailsList. It then
     * requeries purchases, because processPurchasesUpdated skips any purchase whose SKU was
     * missing from googleSkuDetailsList and those can now be handled.
     */
    private void updateInventoryWithUpdatedProductDetails(GoogleInventory tempInventory, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {

        if (skuDetailsList != null) {
            for (com.android.billingclient.api.SkuDetails googleSkuDetails : skuDetailsList) {
                SkuDetails updatedBfgSkuDetails = createBfgSkuDetailsFromGoogleSkuDetails(googleSkuDetails);
                tempInventory.addSkuDetails(updatedBfgSkuDetails);
                // Keyed by the standardized id, as the lookups elsewhere use it.
                googleSkuDetailsList.put(standardizeProductId(googleSkuDetails.getSku()), googleSkuDetails);
            }
        }

        // If billing is not set up yet, this falls through to startBillingIfStopped instead of
        // querying.
        checkForPendingPurchases();
    }

    /**
     * Rebuilds the whole map from the inventory's keys; a product missing from the inventory
     * disappears from productInformation.
     */
    private Hashtable<String, Hashtable<String, Object>> updateProductInformationFromUpdatedInventory(GoogleInventory replacementInventory) {
        Hashtable<String, Hashtable<String, Object>> newProductInformation = new Hashtable<String, Hashtable<String, Object>>(replacementInventory.getSkuDetailsKeySet().size());

        for (String key : replacementInventory.getSkuDetailsKeySet()) {
            Hashtable<String, Object> pInfo = new Hashtable<String, Object>();
            SkuDetails md = replacementInventory.getSkuDetails(key);
            pInfo.put("price", md.getPrice());
            pInfo.put("priceMicros", md.getPriceMicros());
            pInfo.put("currency", md.getCurrencyCode());
            pInfo.put("title", md.getTitle());
            pInfo.put("description", md.getDescription());
            newProductInformation.put(key, pInfo);
        }
        return newProductInformation;
    }

    /**
     * The deprecated no-argument form only logs an error.
     */
    @Override
    @Deprecated
    public void restorePurchase() { bfgLog.e(TAG, "Attempt to use default product ID. No longer a supported feature."); }

    @Override
    public void restorePurchase(String productId) {
        // Wraps the single id in a list and uses the list overload.
        if (bfgAssert.nullParameter(productId, "productId")) {
            return;
        }
        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add(productId);
        restorePurchase(productIds);
    }

    @Override
    public void restorePurchase(List<String> productIds) {
        if (bfgAssert.nullParameter(productIds, "productIds")) {
            return;
        }
        // Lower-cased but not trimmed before the inventory and consumable-set checks.
        productIds = listToLowerCase(productIds);
        // Restoring reads only the local inventory, which recordNonConsumablePurchase fills from
        // acknowledged purchases; no query is made here. Consumable ids are never reported as
        // restored.
        for (String productId : productIds) {
            // Restore only products that are owned in the inventory and are not in autoConsumableSkus.
            // Set their PurchaseStatus and send out a restore success notification.
            if (googleInventory.hasPurchase(productId) && !autoConsumableSkus.contains(productId)) {
                PurchaseStatus.getPurchaseStatus(productId).isRestored = true;
                NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_RESTORE_SUCCEEDED", productId);
            }
        }
        // Posted on every call, even when nothing was restored or the list was empty.
        NSNotificationCenter.postNotification("NOTIFICATION_RESTORE_COMPLETED");
    }

    /**
     * The checks run in order: empty id, network, client ready, known product, nothing pending.
     * The first check that fails writes its error code into PurchaseStatus and returns false.
     */
    @Override
    public boolean canStartPurchase(String productId) {
        if (bfgTextUtils.isEmpty(productId)) {
            bfgLog.e(TAG, "Empty product id, cannot start purchase.");
            PurchaseStatus.getPurchaseStatus(productId).errorCode = "DEVELOPER_ERROR";
            bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", "NullOrEmptyProductId");
            return false;
        }
        if (!networkIsAvailable()) {
            bfgLog.e(TAG, "The device is not connected to the internet.");
            PurchaseStatus.getPurchaseStatus(productId).errorCode = "SERVICE_UNAVAILABLE";
            // Offline: re-arms the start request so that the connectivity handler starts billing
            // once the network returns.
            startBillingAfterNetworkBecomesAvailable();
            return false;
        }
        if (!billingClientIsReady()) {
            bfgLog.e(TAG, "The device has purchase disabled, Make sure you're logged in with a valid test account.");
            PurchaseStatus.getPurchaseStatus(productId).errorCode = "BILLING_UNAVAILABLE";
            bfgReporting.sharedInstance().logPurchaseError(10, -1, 1, "", productId);
            return false;
        }

        String standardizedProductId = standardizeProductId(productId);

        // Both maps are filled by the same product-detail response, so an id missing from either
        // one means its details were never fetched or the fetch failed.
        if (!googleSkuDetailsList.containsKey(standardizedProductId) || !mProductInformation.containsKey(standardizedProductId)) {
            PurchaseStatus.getPurchaseStatus(productId).errorCode = "ITEM_UNAVAILABLE";
            bfgLog.e(TAG, String.format("No product information for '%s'", standardizedProductId));
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", standardizedProductId);
            return false;
        }
        // Blocks a second purchase of an id whose earlier purchase has not been finished by
        // finishPurchase or a successful consume.
        if (pendingGooglePurchases.containsKey(standardizedProductId)) {
            PurchaseStatus.getPurchaseStatus(productId).errorCode = "ITEM_ALREADY_OWNED";
            bfgLog.w(TAG, String.format("Can't start purchase of '%s' until its existing purchase request is confirmed", productId));
            return false;
        }
        bfgCrashlytics.getInstance().log("can start purchase");
        return true;
    }

    @Override
    @Deprecated
    public boolean beginPurchase() {
        bfgLog.w(TAG, "Attempt to use deprecated beginPurchase() method; Ignored");
        return false;
    }

    @Override
    public boolean beginPurchase(String currentProductId) {

        if (bfgAssert.nullParameter(currentProductId, "productId")) {
            return false;
        }

        // Check to see whether we clear the calling code to begin purchasing
        boolean canBeginPurchase = canStartPurchase(currentProductId);
        if (!canBeginPurchase) {
            // Whatever reason canStartPurchase recorded, the status ends up as
            // SERVICE_DISCONNECTED.
            PurchaseStatus.getPurchaseStatus(currentProductId).errorCode = "SERVICE_DISCONNECTED";
            bfgLog.e(TAG, "beginPurchase aborted: canStartPurchase returned false. May not have Internet connection.");
            return false;
        }

        //Keep track of the product that we are trying to start the purchase on
        this.currentProductId = currentProductId;
        // Marks the purchase as in progress before handing the standardized id to
        // bfgVerificationGoogle.
        PurchaseStatus.getPurchaseStatus(currentProductId).errorCode = "IN_PROGRESS";

        // Kick off the SDK internal verification of the purchase request
        bfgVerificationGoogle.sharedInstance().start(standardizeProductId(currentProductId));
        // True means only that the verification step was started; the outcome comes later through
        // notifications.
        return true;
    }

    @Override
    public boolean _beginPurchase(String productId) {
        // Ask client code (i.e., game) if they are ready to begin purchase flow.
        NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_ASKUSER", productId);
        // Asks the game whether to go ahead with the purchase flow; always returns true.
        return true;
    }

    @Override
    public void completePurchase(final String productId) {
        // Goes straight to the launch, which repeats the canStartPurchase checks first.
        continuePurchaseFlowLaunch(productId);
    }

    @Deprecated
    public void completePurchase(final String productId, final String developerPayload) {
        // The payload is stored under the standardized id and later read with the purchase's first
        // SKU.
        purchaseDeveloperPayload.put(standardizeProductId(productId), developerPayload);
        completePurchase(productId);
    }

    @Override
    public void completeSubscriptionPurchase(String productId) {
        // Subscriptions go through the same launch path as in-app products.
        completePurchase(productId);
    }

    /**
     * Rechecks the prerequisites, because time may have passed between beginPurchase and this
     * call. It then posts NOTIFICATION_PURCHASE_STARTED before launching the flow with the stored
     * library SkuDetails.
     */
    private void continuePurchaseFlowLaunch(final String productId) {
        if (!PrerequisitesHaveBeenMetToContinuePurchaseFlowLaunch(productId)) {
            return;
        }

        bfgLog.d(TAG, "Purchasing " + productId);

        NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_STARTED", productId);

        //acquire SkuDetails
        com.android.billingclient.api.SkuDetails details = googleSkuDetailsList.get(productId);
        if (details != null) {
            // Start the purchase
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();
            // The flow is launched on bfgManager's parent activity, not on owningActivity. An OK
            // result means only that the flow opened; the purchase result arrives through the
            // listener set in onCreate.
            BillingResult billingResult = billingClient.launchBillingFlow(bfgManager.sharedInstance().getSafeParentViewController(), params);
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // Failure to launch is reported with the library response code translated into the
                // product's PurchaseStatus.
                postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", productId, productId, responseCode);
            } else {
                bfgCrashlytics.getInstance().log("BillingClient responseCode is ok");
            }
        } else {
            bfgLog.w(TAG, String.format("Attempt to start purchase on an unavailable product: '%s'", productId));
            // The same failure notification as a launch error, with ITEM_UNAVAILABLE as the
            // response code.
            postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", productId, productId, BillingResponseCode.ITEM_UNAVAILABLE);
        }
    }

    /**
     * Any refusal is reported as BILLING_UNAVAILABLE, and that replaces the error code
     * canStartPurchase wrote.
     */
    private boolean PrerequisitesHaveBeenMetToContinuePurchaseFlowLaunch(String productId) {
        if (canStartPurchase(productId)) {
            return true;
        } else {
            bfgLog.e(TAG, "Purchase not available or connectivity unavailable.  Purchase request for " + productId + " failed.");
            postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", productId, productId, BillingResponseCode.BILLING_UNAVAILABLE);
            return false;
        }
    }

    /**
     * On OK, each PURCHASED purchase with known details is handled. An acknowledged purchase is
     * recorded as owned. An unacknowledged one that is new and passes the signature check becomes
     * pending, and two success notifications are posted. On any other response code, the failure
     * is charged to the purchases' first SKUs, or to currentProductId if no purchases came back.
     */
    private void processPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            bfgCrashlytics.getInstance().log("BillingResult.getResponseCode is OK");
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    bfgCrashlytics.getInstance().log("GpbPurchase PurchaseState is PURCHASED");
                    // Only the first product id of a purchase is used; any other ids in the same
                    // purchase are not looked at.
                    final String currentSku = getFirstSku(purchase);
                    if (googleSkuDetailsList.containsKey(currentSku)) {
                        bfgCrashlytics.getInstance().log("GoogleSkuDetailsList contains the SKU");
                        if (purchase.isAcknowledged()) {
                            bfgCrashlytics.getInstance().log("GpbPurchase Acknowledged");
                            // An acknowledged purchase was finished earlier, so it only goes into
                            // the inventory that restorePurchase reads.
                            recordNonConsumablePurchase(purchase);
                        } else {
                            bfgCrashlytics.getInstance().log("GpbPurchase NOT Acknowledged");
                            //We do not want to handle the purchase again if already in pending OR if order has been completed already
                            if (!pendingGooglePurchases.containsKey(currentSku) && !completedOrderIds.contains(purchase.getOrderId())) {
                                bfgCrashlytics.getInstance().log("The SKU is NOT in pendingGooglePurchases and NOT is CompletedOrderIds");
                                if (purchaseWasVerified(purchase)) {
                                    bfgLog.debug(TAG, String.format("Pending purchase for '%s' - %s", currentSku, purchase));
                                    bfgCrashlytics.getInstance().log("Purchase was verified");
                                    // Added before the notifications are posted, so finishPurchase
                                    // has an entry to act on when the game answers them.
                                    pendingGooglePurchases.put(currentSku, purchase);
                                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_SUCCEEDED", currentSku, currentSku, responseCode);

                                    // The receipt notification carries a GooglePurchase built from
                                    // the purchase and its stored details.
                                    GooglePurchase gpbPurchase = createBfgGooglePurchase(purchase, googleSkuDetailsList.get(currentSku));

                                    NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", gpbPurchase);

                                } else {
                                    bfgCrashlytics.getInstance().log("Purchase is NOt verified");
                                    // A failed signature check is reported with response code -100
                                    // rather than a library code.
                                    postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", currentSku, currentSku, -100);
                                }
                            } else {
                                bfgCrashlytics.getInstance().log("The SKU is in pendingGooglePurchases or CompletedOrderIds");
                            }
                        }
                    } else {
                        bfgCrashlytics.getInstance().log("googleSkuDetailsList does NOT contains the SKU");
                    }
                } else {
                    bfgCrashlytics.getInstance().log("gpbPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED");
                }
            }
        } else {
            bfgCrashlytics.getInstance().log("billingResult.getResponseCode() ...not OK! The response code is " + String.valueOf(billingResult.getResponseCode()));
            // Handle any other error codes.
            if (purchases == null || purchases.isEmpty()) {
                bfgCrashlytics.getInstance().log("PurchaseList is empty or null. ResponseCode is " + String.valueOf(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    bfgCrashlytics.getInstance().log("The user is attempting to purchase an item that is already owned");
                    bfgCrashlytics.getInstance().recordCustomException("User already own the item.","billingResult.getResponseCode() = BillingResponseCode.ITEM_ALREADY_OWNED");
                }
                processPurchaseFailure(currentProductId, billingResult);
            } else {
                // Each purchase in a failed update gets its own failure notification.
                for (Purchase purchase : purchases) {
                    processPurchaseFailure(getFirstSku(purchase), billingResult);
                }
            }
        }
    }


    /**
     * Adds the purchase to the current inventory only when its details are known; otherwise
     * nothing happens.
     */
    private void recordNonConsumablePurchase(Purchase purchase) {
        bfgCrashlytics.getInstance().log("recordNonConsumablePurchase called");
        com.android.billingclient.api.SkuDetails skuDetails = googleSkuDetailsList.get(getFirstSku(purchase));
        if (skuDetails != null) {
            GooglePurchase bfgGoogleReceipt = createBfgGooglePurchase(purchase, skuDetails);
            googleInventory.addPurchase(bfgGoogleReceipt);
        }
    }

    /**
     * Logs the failure, reports it to bfgReporting and posts NOTIFICATION_PURCHASE_FAILED, with
     * the response code translated into the SKU's PurchaseStatus.
     */
    private void processPurchaseFailure(String currentSku, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        bfgLog.debug(TAG, String.format("Error in purchase completion: SKU='%s' BillingResponseCode=%d, Error='%s'",
                currentSku, responseCode, billingResult.getDebugMessage()));
        bfgCrashlytics.getInstance().log(String.format("processPurchaseFailure called: SKU='%s' BillingResponseCode=%d, Error='%s'",
                currentSku, responseCode, billingResult.getDebugMessage()));
        bfgReporting.sharedInstance().logPurchaseError(4, responseCode, 3, currentSku, currentSku);

        postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_FAILED", currentSku, currentSku, responseCode);
    }

    /**
     * An empty signature fails at once, without calling Security. Otherwise the result of
     * Security.verifyPurchase with the stored key, the original JSON and the signature is
     * returned. Both outcomes are logged with the purchase data.
     */
    private boolean purchaseWasVerified(Purchase purchase) {

        String purchaseData = purchase.getOriginalJson();
        String purchaseSignature = purchase.getSignature();

        if (TextUtils.isEmpty(purchaseSignature)) {
            // Purchase verification failed: missing data.
            bfgReporting.sharedInstance().logPurchaseError(15, -1, 5, getFirstSku(purchase), getFirstSku(purchase));
            bfgLog.e(TAG, "Missing signature.");
            return false;
        }

        boolean signatureVerified = Security.verifyPurchase(googleStoreKey, purchaseData, purchaseSignature);

        if(signatureVerified) {
            bfgCrashlytics.getInstance().log(
                    String.format("Purchase signature verification SUCCESS for SKU %s.\\nPurchase: %s\\nSignature: %s",
                                    getFirstSku(purchase), purchaseData.toString(), purchaseSignature)
            );
        }else{
            bfgReporting.sharedInstance().logPurchaseError(13, -1, 5, getFirstSku(purchase), getFirstSku(purchase));
            bfgCrashlytics.getInstance().log(
                    String.format("Purchase signature verification FAILED for SKU %s. Possible fraudulent purchase attempt.\nPurchase: %s\nSignature: %s",
                    getFirstSku(purchase), purchaseData, purchaseSignature)
            );
        }

        return signatureVerified;
    }


    /**
     * Sends the finished purchase to bfgVerificationGoogle with a server time in seconds, one less
     * than the purchase time. For example, a purchase time of 123456789000 ms gives 123456789 - 1
     * = 123456788.
     */
    private void sendPurchaseFinishedMtsMessage(Purchase purchase) {
        com.android.billingclient.api.SkuDetails skuDetails = googleSkuDetailsList.get(getFirstSku(purchase));
        if (skuDetails != null) {
            GooglePurchase gpbPurchase = createBfgGooglePurchase(purchase, skuDetails);
            // Integer division drops the milliseconds before the one is subtracted.
            gpbPurchase.setServerTxTime(Long.toString((purchase.getPurchaseTime() / 1000) - 1));
            bfgVerificationGoogle.sharedInstance().sendSDKPurchaseServicesRequest(gpbPurchase);
        }else{
            bfgLog.e(TAG, "BUG: Missing SKU details for purchase of SKU: "+getFirstSku(purchase));
        }
    }

    /**
     * The purchase type comes from the details, or INAPP when there are none. The currency
     * defaults to USD when the details have none, and the price is given both in micros and as
     * micros divided by one million.
     */
    private GooglePurchase createBfgGooglePurchase(Purchase purchase, com.android.billingclient.api.SkuDetails skuDetails) {
        bfgCrashlytics.getInstance().log("createBfgGooglePurchase called");
        GooglePurchase googlePurchase;
        String type;
        if (skuDetails != null) {
            type = skuDetails.getType();
        } else {
            type = BillingClient.SkuType.INAPP;
        }

        // The developer payload is whatever the deprecated completePurchase overload stored for
        // this SKU, or null.
        googlePurchase = new GooglePurchase(type, purchase.getOriginalJson(), purchase.getSignature(), purchaseDeveloperPayload.get(getFirstSku(purchase)));
        String currencyCode = skuDetails.getPriceCurrencyCode();
        if (currencyCode == null) {
            currencyCode = "USD";
        }
        googlePurchase.setCurrencyCode(currencyCode);
        googlePurchase.setPriceMicros(Long.toString(skuDetails.getPriceAmountMicros()));
        googlePurchase.setPrice(skuDetails.getPrice());
        googlePurchase.setPriceDouble(skuDetails.getPriceAmountMicros() / 1000000.0);

        return googlePurchase;
    }

    /**
     * Acts only on a pending purchase: consumable ids are consumed and all others are
     * acknowledged. A null or non-pending id is ignored without any notification.
     */
    @Override
    public void finishPurchase(String productId) {
        bfgCrashlytics.getInstance().log("finishPurchase called");
        if (productId != null ) {
            productId = standardizeProductId(productId);
            if (pendingGooglePurchases.containsKey(productId)) {
                if (purchaseShouldBeConsumed(productId)) {
                    consumePurchaseAsync(productId);
                } else {
                    confirmPurchaseAsync(productId);
                }
            }
        }
    }

    /**
     * Allows the consumption of an item that is not in the autoConsumableSkus list
     *
     * @param productId
     */
    @Override
    public void consumePurchase(String productId) {
        // Adding the id to the consumable set makes every later finishPurchase of this id consume
        // it too.
        productId = standardizeProductId(productId);
        autoConsumableSkus.add(productId);
        finishPurchase(productId);
    }

    private boolean purchaseShouldBeConsumed(String productId) {
        // The check is an exact string match against the set.
        return autoConsumableSkus.contains(productId);
    }

    /**
     * Sends an acknowledgement only when the purchase is not acknowledged yet. The pending entry
     * is removed right away, without waiting for the response, so a new purchase of this id
     * becomes possible at once.
     */
    private void confirmPurchaseAsync(String productId) {
        bfgLog.debug(TAG, String.format("Confirming non-consumable purchase of %s", productId));
        Purchase purchase = pendingGooglePurchases.get(productId);
        if (purchase != null) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                // The order id is recorded before the response arrives, so a requery in the
                // meantime does not treat the purchase as new.
                completedOrderIds.add(purchase.getOrderId());
                // Sent immediately, whatever result the acknowledgement later reports.
                sendPurchaseFinishedMtsMessage(purchase);
            }
            pendingGooglePurchases.remove(productId);
        }
    }

    /**
     * Starts a consume and leaves the pending entry in place, because the response listener finds
     * the SKU by token in pendingGooglePurchases. The order id is recorded and the
     * finished-purchase message is sent right away, before the consume result is known.
     */
    private void consumePurchaseAsync(String productId) {
        bfgLog.debug(TAG, String.format("Consume purchase of %s", productId));
        bfgCrashlytics.getInstance().log(String.format("Consume purchase of %s", productId));
        Purchase purchase = pendingGooglePurchases.get(productId);
        if (purchase != null) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
            completedOrderIds.add(purchase.getOrderId());
            sendPurchaseFinishedMtsMessage(purchase);
        } else {
            // The payload is the message text; the status is set from ITEM_NOT_OWNED.
            postNotificationAndUpdatePurchaseStatus("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED",
                    String.format("Purchase info for %s doesn't exist. Can't consume the item.", productId),
                    productId, BillingResponseCode.ITEM_NOT_OWNED);
            bfgCrashlytics.getInstance().log(String.format("Purchase info for %s doesn't exist. Can't consume the item.", productId));
        }
    }

    /**
     * Finds SKU by purchase token, searching for it among pendingGooglePurchases
     *
     * @param purchaseToken
     * @return SKU, or null if the purchase token did not match any pending purchases' tokens
     */
    private String findSkuByPurchaseToken(String purchaseToken) {
        // Scans every pending purchase and returns the first SKU of the first token that matches.
        for (Purchase pendingPurchase : pendingGooglePurchases.values()) {
            if (pendingPurchase.getPurchaseToken().equals(purchaseToken)) {
                return getFirstSku(pendingPurchase);
            }
        }
        return null;
    }



    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    @Override
    public PublicInventory getVolatileInventory() {
        // Returns the current inventory object itself, not a copy made here.
        return googleInventory;
    }


    @Override
    public void setCurrentUser(String userId) {
        // Stored in the inherited field.
        mCurrentUserId = userId;
    }

    @Override
    public void setCurrentUserMarketplace(String marketPlace) {
        // Stored in the inherited field.
        mCurrentUserMarketplace = marketPlace;
    }

    @Override
    public String getSupportURL() {
        // Only the support-id placeholder is replaced, using the BFGCONST_GOOGLE_SUPPORT_ID string
        // resource.
        return "https://www.gamestudio.example/VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID"));
    }

    @Override
    @Deprecated
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from launched flows arrive through the billing listener, so this always returns
        // false.
        bfgLog.w(TAG, "Use of unsupported method: handleActivityResult");
        return false;
    }

    @Deprecated
    public void cancelPurchase(String productId) {
        bfgLog.w(TAG, "Use of deprecated/unsupported method: cancelPurchase");
    }

    @Override
    public boolean postCurrentInventory() {

        // Refreshes every product fetched so far. Because isRefresh is true, success posts the
        // inventory and failure posts null; the method returns true before either happens.
        List<String> skuList = new ArrayList<String>(googleSkuDetailsList.keySet());
        updateInventory(skuList, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);

        return true;
    }

    // Returns a copy of the list with all product ids in lower case.
    // All product ids handled by this class have to be lower-case.
    private List<String> listToLowerCase(List<String> list) {
        // If an element throws, for example a null entry, the loop stops, the error is logged and
        // the ids collected so far are returned.
        List<String> resultList = new ArrayList<String>();
        try {
            for (String s : list) {
                resultList.add(s.toLowerCase(Locale.getDefault()));
            }
        } catch (Exception e) {
            bfgLog.e(TAG, e.getMessage());
        }
        return resultList;
    }

    /**
     * Ensures that the SKU/product id is trimmed with all lower case letters
     */
    private String standardizeProductId(String productId) {
        // Trims and lower-cases the id with the default locale; for example, " Gem_Pack " becomes
        // "gem_pack".
        return productId.trim().toLowerCase(Locale.getDefault());
    }
    private boolean networkIsAvailable() {
        // Delegates to the shared connectivity check.
        return bfgConnectivity.networkIsAvailable();
    }

    private void startBillingAfterNetworkBecomesAvailable() {
        // Starts nothing itself; it only sets the start request when the client is not ready, for
        // a later startBillingIfStopped call to act on.
        shouldStartBillingSystem.set( ! billingClientIsReady());
    }

    private boolean billingClientIsReady() {
        // Safe to call before onCreate or after onDestroy, when the client is null.
        return (billingClient != null && billingClient.isReady());
    }

    @Override
    public void forceConsumeAllPurchases() {
        // Queries only INAPP purchases. Each product id not already pending is added with its
        // purchase and consumed through consumePurchase, which also adds that id to the consumable
        // set for later purchases.
        if (billingIsInitialized && billingClientIsReady()) {
            bfgLog.e(TAG, "Querying Google for pending purchases.");
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && purchasesList != null && purchasesList.size() > 0) {
                        bfgLog.e(TAG, String.format("Found %s pending purchases.", purchasesList.size()));
                        for (Purchase purchase : purchasesList) {
                            for (String product : purchase.getProducts()) {
                                if (!pendingGooglePurchases.containsKey(product)) {
                                    pendingGooglePurchases.put(product, purchase);
                                    consumePurchase(product);
                                }
                            }
                        }
                    } else {
                        bfgLog.e(TAG, "No pending purchases found.");
                    }
                }
            });
        }
    }

    /**
     * The status is keyed by the standardized SKU and updated before the notification is posted,
     * so observers that read PurchaseStatus see the new error code.
     */
    private void postNotificationAndUpdatePurchaseStatus(String notification, Object payload, String sku, int responseCode) {
        PurchaseStatus purchaseStatus = PurchaseStatus.getPurchaseStatus(standardizeProductId(sku));
        purchaseStatus.translateGoogleResponseCodeToErrorCode(responseCode);
        NSNotificationCenter.postNotificationWithParameter(notification, payload);
    }

    // Gets called when decryption of the Android store key finishes
    public void notification_iab_key_decrypt(NSNotification notification){
        // key couldn't be decrypted.  Log error and send notification of failure to render
        // billing service unavailable to calling code.
        String decryptKey = (String)notification.getObject();
        // A null object marks a failed decryption; this posts an init failure and does not
        // schedule another attempt.
        if (decryptKey == null) {
            bfgLog.e(TAG, "Decryption of purchase key failed. Cannot start billing service.");
            NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_BILLING_INITIALIZE_FAILED", "Decryption of purchase key failed");
            bfgLog.e(TAG, "make sure you're logged in with a valid test account.");
            return;
        }

        String decryptedKey = bfgSettings.getString("android_store_key", null);
        // Returns without restarting when the held key already equals the stored setting, compared
        // without regard to case.
        if (googleStoreKey != null && googleStoreKey.equalsIgnoreCase(decryptedKey))
            return;

        // Start billing if we haven't already started.
        googleStoreKey = decryptKey;
        // The key is saved to settings before startBillingIfStopped reads the field.
        bfgSettings.set("android_store_key", googleStoreKey);
        startBillingIfStopped();
    }

    /**
     * When the network is back, this retries setup and requeries purchases. When it is lost, the
     * pending purchases are dropped and the start request is re-armed.
     */
    public void notification_connectivity_changed(NSNotification notification) {
        // Only start Google Play Billing Service if the network has connectivity. If network connection has been lost,
        // abort pending purchases, as responses may never come back.
        if (networkIsAvailable()) {
            startBillingIfStopped();
            checkForPendingPurchases();
        } else {
            // After clearing, consume responses still in flight find no SKU and are only logged;
            // unfinished purchases come back through the requery once the network returns, unless
            // their order id was already completed.
            pendingGooglePurchases.clear();
            startBillingAfterNetworkBecomesAvailable();
        }
    }

    private String getFirstSku(Purchase purchase) {
        String sku = "";
        if(purchase != null && purchase.getSkus() != null) {
            // Returns an empty string for a null purchase or a null SKU list; otherwise only the
            // first SKU is returned.
            sku = purchase.getSkus().get(0);
        }
        return sku;
    }
}
