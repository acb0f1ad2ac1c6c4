/*
 * A Google Play purchase built from the purchase JSON and its signature. The constructor takes the
 * SKU from the JSON's productId, and the price in micros and the database index are set
 * afterwards.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: its signed JSON (the receipt until setReceipt replaces it), signature and
 * row in the GoogleDataStore.
 */
public class GooglePurchase extends Purchase {
    private static final String TAG = "GooglePurchase";

    private final String mSignature;
    private final String mDeveloperPayload;
    private String mPriceMicros;
    private int mDatabaseIndex;

    public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature) {
        // Used when there is no developer payload; that field stays null.
        this(itemType, jsonPurchaseInfo, signature, null);
    }

    public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature, String developerPayload) {
        mItemType = itemType;
        mReceipt = jsonPurchaseInfo;
        mSignature = signature;
        mDeveloperPayload = developerPayload;
        try {
            // optString gives an empty string when productId is missing. If the JSON does not
            // parse, the SKU stays unset and only an error is logged.
            mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
        } catch (JSONException e) {
            bfgLog.e(TAG, "Purchase data is not JSON: " + jsonPurchaseInfo);
        }
    }

    public String getSignature() { return mSignature; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getPriceMicros() { return mPriceMicros; }

    public void setPriceMicros(String priceMicros) { mPriceMicros = priceMicros; }
    public void setDatabaseIndex(int databaseIndex) { mDatabaseIndex = databaseIndex; }
}
