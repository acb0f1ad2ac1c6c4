/*
 * Holds one Amazon store purchase as strings plus a test flag; item type, SKU and currency go into
 * fields of Purchase. The constructor checks each argument with bfgAssert.isNotNull, but stores
 * every value whatever the checks return.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgutils.bfgAssert;

public class AmazonPurchase extends Purchase {
    private static final String TAG = "AmazonPurchase";

    private String mUserId;
    private boolean mTestTransaction;

    private String mReceiptId;
    private String mItemString;

    public AmazonPurchase(String aItemType,
                          String aItemString,
                          String aSku,
                          String aReceiptId,
                          String aUserId,
                          boolean aTestTransaction,
                          String aCurrencyCode) {
        // Validate the parameters
        if (bfgAssert.isNotNull(aItemType, "itemType param cannot be null") &&
                bfgAssert.isNotNull(aItemString, "itemString param cannot be null") &&
                bfgAssert.isNotNull(aSku, "sku param cannot be null") &&
                bfgAssert.isNotNull(aReceiptId, "receiptId param cannot be null") &&
                bfgAssert.isNotNull(aUserId, "userId param cannot be null") &&
                bfgAssert.isNotNull(aCurrencyCode, "currencyCode param cannot be null")
                )
        {
        }

        mItemType = aItemType;
        mItemString = aItemString;
        mSku = aSku;
        mReceiptId = aReceiptId;
        mTestTransaction = aTestTransaction;
        mUserId = aUserId;
        mCurrencyCode = aCurrencyCode;
    }

    public boolean getTestTransaction() { return mTestTransaction; }
    public String getUserId() { return mUserId; }
    public String getItemString() { return mItemString; }
    public String getReceiptId() { return mReceiptId; }

    @Override
    public String toString() {
        // Without a receipt this returns the bare item string; with one, item "gems" and receipt
        // "R1" give "[gems .R1]".
        if (mReceipt == null)
            return mItemString;
        return "["+mItemString+" ."+mReceipt+"]";
    }
}
