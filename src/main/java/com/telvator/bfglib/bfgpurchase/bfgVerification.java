/*
 * Base class for store purchase verification: subclasses implement client_verification and use the
 * protected helpers to post verification and purchase notifications and to report purchases to the
 * server. start either begins the store purchase at once or, in vmode 4, first waits for the
 * bfgPurchaseHealthCheck result. notification_health_check handles that result: it unsubscribes,
 * stores the reported server time less 600 and begins the purchase, or posts verification and
 * purchase failures. The vmode is static and is set at construction from the stored "vmode"
 * setting, compared with two values derived from the app identifier.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReportableEvent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;

public abstract class bfgVerification {
    public static final String NOTIFICATION_VERIFICATION_STARTED = "NOTIFICATION_VERIFICATION_STARTED";
    public static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";
    public static final String NOTIFICATION_VERIFICATION_FAILED = "NOTIFICATION_VERIFICATION_FAILED";
    
    protected String mCurrent_sku;
    /**
     * Static, so every instance shares it; it starts at 1, and a setting matching neither
     * reference value leaves it as it was.
     */
    protected static int mVmode = 1;
    /**
     * Health-check time minus 600, kept as a decimal string.
     */
    protected String mServer_tx_time;
    
    bfgVerification() {
    	// "not_set" is used when nothing is stored; setVMode writes the value back into settings.
    	String customSettings = bfgSettings.getString("vmode" , "not_set");
    	setVMode(customSettings);
    }
    
    protected abstract boolean client_verification (Purchase purchase, String user_tag);

    /**
     * A purchase starts here: in vmode 4 the server time comes first from the purchase health
     * check (a failed check fails the purchase); then the store asks the user.
     */
    public void start(String sku) {
        // Kept so the asynchronous health-check callback knows which sku to buy or fail.
        mCurrent_sku = sku;
        if (mVmode == 4) {
            // Both outcomes are routed to the method named notification_health_check, and both
            // observers are registered before the request is sent.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check", bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_SUCCEEDED);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check", bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED);
            bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
        } else {
            ((bfgPurchaseInternal) bfgPurchase.sharedInstance())._beginPurchase(sku);
        }
    }

    public void notification_health_check(NSNotification notification) {
        // Both observers are removed first, so one health-check answer starts or fails at most one
        // purchase for this object; the next start registers them again.
        NSNotificationCenter.defaultCenter().removeObserver(this, bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_SUCCEEDED);
        NSNotificationCenter.defaultCenter().removeObserver(this, bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_FAILED);
        if (bfgPurchaseHealthCheck.NOTIFICATION_HEALTH_CHECK_SUCCEEDED.equals(notification.getName())) {
            // The notification object is the epoch string that parseResponse posts with the
            // success notification.
            storeServerTime((String) notification.getObject());
            ((bfgPurchaseInternal) bfgPurchase.sharedInstance())._beginPurchase(mCurrent_sku);
        } else {
            // On failure the sku is used as the user tag for both the verification and the
            // purchase notification.
            sendVerificationEndedNotification(false, mCurrent_sku);
            sendPurchaseNotification(false, mCurrent_sku);
        }
    }

    protected void sendVerificationStartedNotification(String userTag) {
	    if( null != NSNotificationCenter.defaultCenter() ) {
	        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_VERIFICATION_STARTED, userTag), 0);
	    }
    }
     
    protected void sendVerificationEndedNotification(final boolean verification_succeeded, final String userTag) {
	    // Post succeeded or failed
	    if( null != NSNotificationCenter.defaultCenter() ) {
	    	String notificationName = verification_succeeded ? NOTIFICATION_VERIFICATION_SUCCEEDED : NOTIFICATION_VERIFICATION_FAILED;
	         NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, userTag), 0);
	    }
    }
    
    protected void sendPurchaseNotification(final boolean verification_succeeded, final String userTag) {
		if (verification_succeeded)
		{
			// The status entry keyed by the tag gets its errorCode before the notification is
			// posted.
			PurchaseStatus.getPurchaseStatus(userTag).errorCode = "SUCCESS";
			NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_SUCCEEDED", userTag);
		}
		else
		{
			PurchaseStatus.getPurchaseStatus(userTag).errorCode = "VALIDATION_FAILED";
			// Unlike the other helpers, this path goes through the static
			// postNotificationWithParameter and does no defaultCenter null check.
			NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_FAILED", userTag);
		}
    }
    
    protected void sendPurchaseNotificationWithReceipt(final boolean verification_succeeded, final Purchase purchase) {
	    // Post succeeded, then record the purchase status
	    if( null != NSNotificationCenter.defaultCenter() ) {
		    // Only success posts a notification; failure just records "VALIDATION_FAILED" on the
		    // status keyed by the purchase's sku, and nothing happens when no center exists.
		    if (verification_succeeded) {
		    	NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", purchase), 0);
		    }
		    if (null != purchase) {
		    	PurchaseStatus.getPurchaseStatus(purchase.getSku()).errorCode = verification_succeeded ? "SUCCESS" : "VALIDATION_FAILED";
		    }
	    }
    }
    
    protected void storeServerTime(final String serverTxTime) {
    	mServer_tx_time = serverTxTime;
    	// "1000" becomes 400 and is stored as "400"; non-numeric input makes Integer.parseInt
    	// throw NumberFormatException.
    	int server_tx_time_minus_10min = (Integer.parseInt(serverTxTime) - 600);
    	mServer_tx_time = Integer.toString(server_tx_time_minus_10min);
    }
    
    public static void setVMode(String customSettings) {
		/** Since we can support multiple vmodes in a customized environment we need to check for the mode to set it accordingly
		If its ONE choose 1 and vmode for encryption
		if its FOUR choose 4 and use vmode for encryption
		**/
		
		//Save this setting to a global object
		bfgSettings.set("vmode", customSettings);
		
     	bfgCrypto bfgCryptObj = new bfgCrypto();
		// Both reference strings come from bfgCrypto applied to the app identifier's bytes and the
		// constant key, decoded with the default charset.
		String vmode_one = new String(bfgCryptObj.genVmodeOne(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));
		String vmode_four = new String(bfgCryptObj.genVmodeFour(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY)) ;

    	// A match with the first value sets mode 1 and a match with the second sets mode 4; any
    	// other setting keeps the current static value.
    	if (customSettings.equals(vmode_one)) {
     		mVmode = 1 ;
     		return ;
     	} else if (customSettings.equals(vmode_four)) {
     		mVmode = 4 ;
     	}
     }
    
    protected void sendSDKPurchaseServicesRequest(Purchase purchase) {
		bfgMTSWrapperParams wrapper = new bfgMTSWrapperParams();
		// Defaults are filled in first; only the event type and data are overridden below.
		wrapper.populateWithDefaultValues();
		wrapper.eventType = "purchase";
        bfgPurchaseParams purchaseParams;
        String toUrl;

        if (purchase instanceof AmazonPurchase) {
            // An Amazon purchase with no server time gets the device's current time in
            // milliseconds since the epoch, as a string.
            if (purchase.getServerTxTime() == null) {
                long currentTime = new Date().getTime();
                purchase.setServerTxTime(Long.toString (currentTime));
            }
            purchaseParams = new bfgPurchaseParams((AmazonPurchase) purchase);
            wrapper.data = purchaseParams;
            toUrl = bfgReporting.urlForEndpoint("/purchase", "/amazon/v1/");
        } else {
            purchaseParams = new bfgPurchaseParams((GooglePurchase) purchase);
            wrapper.data = purchaseParams;
            toUrl = bfgReporting.urlForEndpoint("/purchase", "/google/v1/");
        }

        // Attaches the tracking of the last clicked interstitial before the event is sent.
        purchaseParams.setTracking(bfgInterstitialManager.lastClickedTracking());
        bfgReporting.sharedInstance().sendEventImmediately(wrapper, toUrl, true);
	}

    protected bfgPurchaseParams getPurchaseParamsFromNotification(NSNotification notification) {
        bfgPurchaseParams params = null;
        bfgReportableEvent event = null;

        // Each cast is caught, so a notification object or params data of another type yields null
        // instead of an exception; a null object also leaves event null.
        try {
            event = (bfgReportableEvent)notification.getObject();
        } catch (ClassCastException ex) {
        }
        if ( event != null) {
            try {
                params = (bfgPurchaseParams)event.getParams().data;
            } catch (ClassCastException ex) {
            }
        }
        return params;
    }
}
