/*
 * Forwards game requests to the bfg library. URLs and the privacy, terms and support screens go to
 * bfgManager's shared instance, named placements go to bfgGameReporting, and custom analytics
 * events go to bfgKontagent. Each method is a single forwarding call with logging, and none
 * depends on another having run first.
 */
package com.telbelor;

import android.content.Context;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgKontagent;

import java.util.Hashtable;

public class ExternalTools
{
	private static final String TAG = "ExternalTools";
	Context mContext;
	
	public ExternalTools(Context context) {
		mContext = context;
	}

	public void openURL(String sURL)
	{
		Log.d(TAG, "sURL" + sURL);
		bfgManager.sharedInstance().showWebBrowser(sURL);
	}
	
	public void showPrivacy()
    {
		bfgManager.sharedInstance().showPrivacy();
    }
	
	public void showTerms()
    {
		bfgManager.sharedInstance().showTerms();
    }

	public void showSupport()
    {
		bfgManager.sharedInstance().showSupport();
    }
	
	public void playhavenPlacement(String placement)
	{	
		Log.d(TAG, "placement - " + placement);
		
		bfgGameReporting.sharedInstance().logCustomPlacement(placement);
	}
	
	/**
	 * Logs every argument, then forwards the event with data turned into a map; details2 must be
	 * non-null because equals is called on it, while a null details3 simply passes through.
	 */
	public static void logCustomEvent (String name, Integer value, Integer level, String details1, String details2, String details3, String data)
	{
		// details3 is not sent when it duplicates details2
		final String detailstemp = details2.equals(details3) ? null : details3;
		
		final Hashtable<String, Object> map = bfgSettings.readFromJSON(data, null);
		
		Log.d(TAG, "name - " + name);
		Log.d(TAG, "value - " + value);
		Log.d(TAG, "level - " + level);
		Log.d(TAG, "details1 - " + details1);
		Log.d(TAG, "details2 - " + details2);
		Log.d(TAG, "detailstemp - " + detailstemp);
		Log.d(TAG, "data - " + data);
		Log.d(TAG, "map - " + map);
		
		// The instance returned here is discarded; logCustomEvent on the next line is called
		// statically.
		bfgKontagent.sharedInstance();
		bfgKontagent.logCustomEvent(name, value, level, details1, details2, detailstemp, map);
	}
}
