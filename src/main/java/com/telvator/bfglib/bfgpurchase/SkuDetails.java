/*
 * Keeps a store listing's fields. The JSON constructor parses productId, type, price, title and
 * description, and leaves currency, price micros and the double price for package code to set. The
 * no-argument constructor leaves every field unset.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as a store lists it, in the store-independent form bfgPurchase keeps in its inventory.
 */
public class SkuDetails {
    String mItemType;
    String mType;
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String mCurrencyCode;
    String mPriceMicros;
    double mPriceDouble;

    SkuDetails() {
    }

    SkuDetails(String itemType, String json) throws JSONException {
        mItemType = itemType;
        mJson = json;
        // Malformed JSON throws JSONException to the caller. optString gives "" for an absent key,
        // so missing fields become empty strings rather than null.
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getCurrencyCode() { return mCurrencyCode; }
    public String getPriceMicros() { return mPriceMicros; }
}
