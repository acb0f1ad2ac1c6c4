/*
 * Holds one store purchase's fields for subclasses to fill. The setters let later steps add
 * currency, receipt, price and server transaction time. The price is kept both as the store's
 * display string and as a double.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * A store purchase as bfgPurchase reports it: item, price and receipt.
 */
public abstract class Purchase {
    /**
     * Item type and SKU have no setters, so they are written directly through these protected
     * fields.
     */
    protected String mItemType;
    protected String mSku;
    protected String mCurrencyCode;
    protected String mReceipt;
    protected String mPrice;
    protected double mPriceDouble;
    protected String mServerTxTime;

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getCurrencyCode() { return mCurrencyCode; }
    public String getReceipt() { return mReceipt; }
    public String getPrice() { return mPrice; }
    public double getPriceDouble() { return mPriceDouble; }
    public String getServerTxTime() { return mServerTxTime; }

    public void setCurrencyCode(String currencyCode) { mCurrencyCode = currencyCode; }
    public void setReceipt(String receipt) { mReceipt = receipt; }
    public void setPrice(String price) { mPrice = price; }
    public void setPriceDouble(double priceDouble) { mPriceDouble = priceDouble; }
    public void setServerTxTime(String serverTxTime) { mServerTxTime = serverTxTime; }
}
