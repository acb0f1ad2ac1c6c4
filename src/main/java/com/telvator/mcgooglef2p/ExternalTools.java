/*
 * Forwards web, privacy, terms and support screen requests, plus analytics placements and custom
 * events, to the shared bfgManager and bfgGameReporting instances. The instance methods need an
 * ExternalTools object, while logCustomEvent is static and parses a JSON string into a map before
 * reporting.
 */
package com.telvator.mcgooglef2p;

import android.content.Context;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import java.util.Hashtable;

public class ExternalTools {
    private static final String TAG = "ExternalTools";

    private Context mContext;

    public ExternalTools(Context context)
    {
        mContext = context;

    }

   public void openURL(String sURL)
    {
        Log.d(TAG, "sURL" + sURL);
        bfgManager.sharedInstance().showWebBrowser(sURL);
    }
    public void showPrivacy() {
        bfgManager.sharedInstance().showPrivacy();
    }

    public void showTerms() {
        bfgManager.sharedInstance().showTerms();
    }

    public void showSupport() {
        bfgManager.sharedInstance().showSupport();
    }

    public void playhavenPlacement(String placementid) {
        Log.d(TAG, "placement - " + placementid);
        bfgGameReporting.sharedInstance().logCustomPlacement(placementid);
    }

    /**
     * statusone must not be null, because equals is called on it. The data string is read as JSON
     * by bfgSettings.readFromJSON, and the resulting Hashtable is sent as the event's data map.
     */
    public static void logCustomEvent(String eventname, Integer value, Integer level, String detailsone, String statusone, String detailstemp, String data){

        // Drop the extra detail when it only repeats the status
        if (statusone.equals(detailstemp)){
            // For example, status "won" with detailstemp "won" reports null as the extra detail,
            // while "won" with "bonus" keeps "bonus".
            detailstemp = null;
        }

        Hashtable dataMap = bfgSettings.readFromJSON(data, null);

        Log.d(TAG, "name - " + eventname );
        Log.d(TAG, "value - " + value);
        Log.d(TAG, "level - " + level);
        Log.d(TAG, "details1 - " + detailsone);
        Log.d(TAG, "details2 - " + statusone);
        Log.d(TAG, "detailstemp - " + detailstemp);
        Log.d(TAG, "data - " + data);
        Log.d(TAG, "map - " + dataMap);

        bfgGameReporting.sharedInstance().logCustomEvent(eventname, value, level, detailsone, statusone, detailstemp, dataMap);
    }
}
