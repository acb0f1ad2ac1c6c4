/*
 * Bridges the bfg purchase library's notification-driven store flow to native game code. The
 * private constructor subscribes handler methods by name to library notifications.
 * startPurchasingService sets the service up, and a billing-initialization success calls
 * loadPrices. The product-information event that follows sends each catalog sku's price to native
 * code, starts any deferred purchase and asks to consume owned skus. beginPurchase expands short
 * ids into full skus, and the success, failure and restore handlers report back through
 * Callback.purchaseResult. Static state (the sku prefix, the current sku and the owned-sku list)
 * links these steps across calls.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.playhaven.android.data.Reward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class MCPurchaseController
{
	private static final String TAG = "MCPurchaseController";
	
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls cannot build
	 * two controllers and register the observers twice.
	 */
	private static MCPurchaseController instance = null;

	public static synchronized MCPurchaseController getInstance()
	{
		if (instance == null)
		{
			instance = new MCPurchaseController();
		}

		return instance;
	}
	/**
	 * Id of a purchase waiting for its product information; when an information event for the same
	 * id arrives, compared ignoring case, that handler starts the purchase, and either information
	 * handler clears the id on such a match.
	 */
	private String virtualGoodPurchaseInProgressID;
	/**
	 * Prefix that beginPurchase adds to ids without a dot; startPurchasingService replaces it with
	 * the package name plus a dot, but skuList below keeps the prefix it was built with when the
	 * class loaded.
	 */
	private static String skuBegin = "com.telvator.mcgooglef2p.";
	/**
	 * Full sku of the last purchase passed to bfgPurchase; the purchase success and failure
	 * handlers reset it to an empty string.
	 */
	private static String skuCurrent = "";
	
	/**
	 * Each sku reported by a purchase-success event is appended here, duplicates included; the
	 * product-information handler asks to consume each catalog sku found in it.
	 */
	public static List<String> ownedSkus = new ArrayList<String>();
	
	/**
	 * Catalog whose prices are requested and reported; Arrays.asList returns a fixed-size list, so
	 * add or remove on it throws UnsupportedOperationException.
	 */
	public static List<String> skuList = Arrays.asList
			(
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
					skuBegin + "castleofdiamonds"
			);

	/**
	 * Set by loadPrices to the index of the last catalog entry; the local variable of the same
	 * name in notification_productinformation hides it.
	 */
	private Integer      productInfo;

	private MCPurchaseController()
	{   
	    // Without an initialized bfgManager no observers are registered, yet getInstance still
	    // caches this instance, so later callers get a controller that receives no events.
	    if (!bfgManager.isInitialized())
	    {
	        Log.d(TAG, "Attempting to create InAppBillingController, but bfgManager not initialized.  Finishing.");
	        return;
	    }

	    
	    // Register to receive events from bfgManager
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_gotuserid", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
	    // Each second argument is the name of a public handler on this class and each third is the
	    // notification it answers, so renaming a handler means changing its string here too.
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation",  "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation_failed",  "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser",         "NOTIFICATION_PURCHASE_ASKUSER", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed",    "NOTIFICATION_PURCHASE_FAILED", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed",    "NOTIFICATION_RESTORE_FAILED", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
	    
	    // Consumable events
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded",   "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED",          null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_failed",      "NOTIFICATION_BILLING_INITIALIZE_FAILED",             null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_consume_succeeded",      "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED",        null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_consume_failed",          "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED",           null);
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated",         "BFUDID_NOTIFICATION_UPDATED",                        null);
	    
	    // Playhaven
	    NSNotificationCenter.defaultCenter().addObserver(this, "notification_unlock_reward",  "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", null);
	}    
	
	/**
	 * The service is set up with the activity before its use starts; the prefix change affects
	 * only later beginPurchase calls that pass dotless ids.
	 */
	public void startPurchasingService(Activity act)
	{
		bfgPurchase.sharedInstance().setupService(act);
		bfgPurchase.sharedInstance().startUsingService();
		skuBegin = act.getApplicationContext().getPackageName() + ".";
	}
	
	// Cleanup of service
	public void destroy()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if(nc != null)
		{
			// Removes this controller's subscriptions so its handlers stop being called after
			// cleanup.
			nc.removeObserver(this);
		}
		
		// An IllegalStateException from cleanupService is swallowed so destroy still completes;
		// other exceptions propagate.
		try
		{
			bfgPurchase.sharedInstance().cleanupService();
		}
		catch (IllegalStateException ise) 
		{
		}
	}
	
	/**
	 * Both ids are the lower-cased app identifier plus a fixed suffix; for example, an identifier
	 * of Game gives game.seunlock and game.consumable.
	 */
	protected String getBuyWallID() { return bfgUtils.getAppIdentifier().toLowerCase() + ".seunlock"; };
	protected String getConsumableID() { return bfgUtils.getAppIdentifier().toLowerCase() + ".consumable"; };

	// -----------------------------------------------------------------------------------
	// notification_application_resumed
	//
	// Handler of the application being returned to after having it in a paused state
	// -----------------------------------------------------------------------------------
	public void notification_application_resumed(NSNotification notification)
	{
	    // Runs on each app-resume notification the library posts.
	    bfgPurchase.sharedInstance().resumeUsingService();
	}
	
	// -----------------------------------------------------------------------------------
	// notification_productinformation
	//
	// Handler for product information return events.
	// -----------------------------------------------------------------------------------
	public void notification_productinformation(NSNotification notification)
	{
		// The handler first starts a deferred purchase if this event is for it, then reports
		// prices for the whole catalog, then requests consumption of owned catalog skus.
		Log.i(TAG, "notification_productinformation.");
		
		// do we have a deferred purchase request in place?
		if (virtualGoodPurchaseInProgressID != null )
		{
			// does it match anything in this message result?
			String strSKU = (String)notification.getObject();
			// The notification object is cast to the sku string; the comparison ignores case, so a
			// pending id of Pileofcoins matches a notification for pileofcoins.
			boolean bContains = virtualGoodPurchaseInProgressID.equalsIgnoreCase(strSKU);
			if (bContains == true)
			{
				// okay, initiate the purchase process
				beginPurchase(virtualGoodPurchaseInProgressID);
				// Cleared after starting so a later information event does not begin the same
				// purchase again.
				virtualGoodPurchaseInProgressID = null;
			}
		}
		
		// Display some product information
		for (final String sku : skuList) {
			// Get and store product information in Hashtable
			Hashtable<String, Object> productInfo = bfgPurchase.sharedInstance().productInformation(sku);
			// This productInfo is the local Hashtable, and skus without information are skipped;
			// its price and title entries must be present, or toString throws
			// NullPointerException.
			if (productInfo != null)
			{
				String price = (String)productInfo.get("price").toString();
				String title = (String)productInfo.get("title").toString();
				
				// Only the part after the last dot is sent. For example,
				// "com.telvator.mcgooglef2p.pileofcoins" becomes "pileofcoins".
				int index = sku.lastIndexOf('.');
				// A sku without a dot gives an index of -1, so substring(0) sends the whole sku.
				String subSKU = sku.substring(index + 1);
		
				// Native code receives the short name and the price string as the library returned
				// it.
				Callback.addLotInfo(subSKU, price);
			}
		}
		
		for(final String sku : skuList)
		{
			// Owned skus that are not in skuList are not consumed here.
			if(ownedSkus.contains(sku))
			{
				bfgPurchase.sharedInstance().consumePurchase(sku);
			}
		}
	}
	// -----------------------------------------------------------------------------------
	// notification_productinformation_failed
	//
	// Handler for product information failure events.
	// -----------------------------------------------------------------------------------
	public void notification_productinformation_failed(NSNotification notification)
	{
		Log.i(TAG, "notification_productinformation_failed.");
		
		// were we using this for a purchase notification?  clear that if so
		if (virtualGoodPurchaseInProgressID != null )
		{
			String strSKU = (String)notification.getObject();
			boolean bContains = virtualGoodPurchaseInProgressID.equalsIgnoreCase(strSKU);
			if (bContains == true)
			{
				virtualGoodPurchaseInProgressID = null;
			}
		}		
	}
	
	// -----------------------------------------------------------------------------------
	// notification_askuser
	//
	// Handler for product purchase ask user requests.
	// -----------------------------------------------------------------------------------
	public void notification_askuser(NSNotification notification)
	{
		// Answers the ask-user request by completing the purchase for the notified sku at once;
		// this code shows no prompt.
		bfgPurchase.sharedInstance().completePurchase( (String)notification.getObject() );
	}
	
	// -----------------------------------------------------------------------------------
	// notification_purchase_succeeded
	//
	// Handler for product purchase request successful completion.
	// -----------------------------------------------------------------------------------
	public void notification_purchase_succeeded(NSNotification notification)
	{
		String sku = (String)notification.getObject();
		// Recorded before consumption is tried, so the sku stays in ownedSkus even if
		// consumePurchase throws, and the next product-information event requests its consumption
		// again.
		ownedSkus.add(sku);
		
		boolean success = true;
		
		try
		{
			bfgPurchase.sharedInstance().consumePurchase(sku);
		}
		catch(Exception e)
		{
			// A consumption exception is reported to native code as a failed purchase, even though
			// the store reported success.
			success = false;
		}
		
		Callback.purchaseResult(success);
		
		skuCurrent = "";
	}
	
	public void consumePurchase(String sku)
	{
		// Consumes the given sku without touching ownedSkus or reporting any result to native
		// code.
		bfgPurchase.sharedInstance().consumePurchase(sku);
	}
	
	// -----------------------------------------------------------------------------------
	// notification_purchase_failed
	//
	// Handler for product purchase request failures.  Failure includes the user cancelling
	// the request
	// -----------------------------------------------------------------------------------
	public void notification_purchase_failed(NSNotification notification)
	{		
		// Cancellations and errors both reach native code as false; skuCurrent is reset just as it
		// is on success.
		Callback.purchaseResult(false);
		
		skuCurrent = "";
	}
	
	// -----------------------------------------------------------------------------------
	// notification_restore_succeeded
	//
	// -----------------------------------------------------------------------------------
	public void notification_restore_succeeded(NSNotification notification)
	{
		// Restore outcomes use the same purchaseResult callback as purchases, so native code
		// cannot tell them apart from this call alone.
		Callback.purchaseResult(true);	
	}
	
	// -----------------------------------------------------------------------------------
	// notification_restore_failed
	//
	// -----------------------------------------------------------------------------------
	public void notification_restore_failed(NSNotification notification)
	{
		Callback.purchaseResult(false);
	}
	
	// -----------------------------------------------------------------------------------
	// notification_playhaven_virtual_good_promotion
	//
	// -----------------------------------------------------------------------------------
	public void notification_playhaven_virtual_good_promotion(NSNotification notification)
	{
		// The notification object must be a Hashtable with a purchaseProductID entry; its string
		// form goes to native code unchanged, with no prefix added.
		Hashtable<String, Object> notifData = (Hashtable<String, Object>)notification.getObject();
		String pID = notifData.get("purchaseProductID").toString();
		
		Callback.startPurchaseViaPlayhaven(pID);
	}
	
	public boolean getInfo(String productid)
	{
		// Requests information for one product and returns bfgPurchase's boolean unchanged; the
		// information itself arrives later through the information handlers.
		return bfgPurchase.sharedInstance().acquireProductInformation(productid);
	}
	
	public void beginPurchase(String productid)
	{
		String app_store = bfgSettings.getString("app_store", null);
		
		// A dotless id is a short name: pileofcoins becomes com.telvator.mcgooglef2p.pileofcoins
		// with the default prefix, or the package name plus .pileofcoins after
		// startPurchasingService; an id containing any dot is used as given.
		if (!productid.contains("."))
		{
			skuCurrent = skuBegin + productid;
		}
		else
		{
			skuCurrent = productid;
		}
		
		boolean result = bfgPurchase.sharedInstance().beginPurchase(skuCurrent);
		if (result == false)
		{
		}
	}
	
	public void restorePurchase(String productid)
	{
		// Unlike beginPurchase, the id is passed through without a prefix.
		bfgPurchase.sharedInstance().restorePurchase(productid);
	}
	
	// -----------------------------------------------------------------------------------
	// notification_billing_init_succeeded
	//
	// Indicates the billing service has been successfully initialized
	// -----------------------------------------------------------------------------------
	public void notification_billing_init_succeeded(NSNotification notification)
	{
		Log.i(TAG, "Notification billing init succeeded.");	

		// Billing readiness triggers the price request, whose result arrives in
		// notification_productinformation.
		loadPrices();
	}
	
	// -----------------------------------------------------------------------------------
	// notification_billing_init_failed
	//
	// Indicates the billing service failed to initialize
	// -----------------------------------------------------------------------------------
	public void notification_billing_init_failed(NSNotification notification)
	{
		Log.i(TAG, "Notification billing init failed.");
	}

	// -----------------------------------------------------------------------------------
	// notification_consume_succeeded
	//
	// Notification event that bfgManager has successfully completed a consuming request
	// -----------------------------------------------------------------------------------
	public void notification_consume_succeeded(NSNotification notification)
	{
		Log.i(TAG, "Notification consuming succeeded ");	
	}

	// -----------------------------------------------------------------------------------
	// notification_consume_failed
	//
	// Notification event that bfgManager has failed a consuming request
	// -----------------------------------------------------------------------------------
	public void notification_consume_failed(NSNotification notification)
	{
		Log.i(TAG, "Notification consuming failed.");
	}
	
	// -----------------------------------------------------------------------------------
	// notification_bfgudid_updated
	//
	// Notification event is posted when the UDID is updated
	// -----------------------------------------------------------------------------------
	public void notification_bfgudid_updated(NSNotification notification)
	{
		Log.i(TAG, "notification_bfgudid_updated " + bfgUtils.bfgUDID());
	}
	
	// -----------------------------------------------------------------------------------
	// notification_unlock_reward
	//
	// -----------------------------------------------------------------------------------
	public void notification_unlock_reward(NSNotification notification)
	{
		// The notification object is a Hashtable whose rewardName entry holds a Reward, and that
		// Reward's tag becomes the reward name.
		Hashtable<String, Object> notifData = (Hashtable<String, Object>)notification.getObject();
	    Reward r = (Reward)notifData.get("rewardName");
	    String name = r.getTag();
	    String receipt = notifData.get("rewardReceipts").toString();
	    // rewardQuantity must be a Double; intValue truncates toward zero, so 2.9 becomes 2. The
	    // receipt is only logged.
	    Double amountD = (Double)notifData.get("rewardQuantity");
	    
		Log.i(TAG, "notification_unlock_reward name=" + name + " count=" + amountD + " receipt=" + receipt);
		
		Callback.playhavenReward(name, amountD.intValue());
	}
	
	// Pass the activity result events received by the application
    // off to the Purchase service
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// bfgPurchase receives the activity result first; the price reload is then queued through
    	// bfgManager.post rather than called inline.
    	bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
    	// Captures this controller for use inside the anonymous Runnable.
    	final MCPurchaseController pur_controller = this;
    	bfgManager.post(new Runnable() {
		    public void run() {
		    	pur_controller.loadPrices();
		    }
		});
    }

	public void loadPrices()
	{
		try
		{
			// One request covers the whole catalog; the results arrive through the
			// product-information handlers.
			if(!bfgPurchase.sharedInstance().acquireProductInformation(skuList))
			{			
			}
			else
			{
			}
	
			 // With the 23 catalog skus this stores 22, the index of the last one.
			 productInfo = skuList.size() - 1;
		}
		catch(Exception e)
		{
			// Any exception is logged and not rethrown, so callers such as the billing-init
			// handler and the posted Runnable never see it.
			Log.e(TAG, "loadPricesException: " + e.getMessage());
		}	
	}
}
