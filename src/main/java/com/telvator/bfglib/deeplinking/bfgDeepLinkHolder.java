/*
 * Value object for one received deep link: the link, optional conversion data, an error message
 * and a provider id. It round-trips through JSON with Gson so it can be stored as a string and
 * rebuilt later. Gson works on the fields directly, so deserialize fills them without going
 * through the constructor or setters. equals and hashCode compare the link, error message and
 * provider id but leave out the conversion data.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;

public class bfgDeepLinkHolder {

    private static final String TAG = "bfgDeepLinkHolder";

    private String mDeepLink;
    private Map<String, String> mConversionData;
    private String mErrorMessage;
    private int mProviderId;

    public bfgDeepLinkHolder(String deepLink, Map<String, String> conversionData, String errorMessage, int providerId) {
        setDeepLink(deepLink);
        setErrorMessage(errorMessage);
        setProviderId(providerId);
        setConversionData(conversionData);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static bfgDeepLinkHolder deserialize(String json) {
        bfgDeepLinkHolder h = null;
        // A null string yields null, and a Gson failure on malformed JSON is logged and also
        // yields null, so callers only need a null check.
        if (null != json) {
            Gson gson = new Gson();
            try {
                h = gson.fromJson(json, bfgDeepLinkHolder.class);
            } catch (Exception ex) {
                bfgLog.e(TAG, "Exception while deserializing object", ex);
                h = null;
            }
        }
        return h;
    }

    public String getDeepLink() {
        return mDeepLink;
    }

    public void setDeepLink(String deepLink) {
        this.mDeepLink = deepLink;
    }

    public Map<String, String> getConversionData() {
        return mConversionData;
    }

    // Distinguishes between conversion data that is provided but empty, and conversion data that is missing entirely:
    // the field is set to null if no conversion data was received.
    public void setConversionData(Map<String, String> conversionData) {
        if (conversionData != null) {
            // The map is copied, so later changes to the caller's map don't reach this holder.
            // Hashtable accepts no null keys or values, so a map containing one throws
            // NullPointerException here.
            this.mConversionData = new Hashtable<>(conversionData);
        }
        else {
            this.mConversionData = null;
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int providerId) {
        this.mProviderId = providerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        bfgDeepLinkHolder holder = (bfgDeepLinkHolder) o;
        if (mProviderId != holder.mProviderId) return false;
        if (mDeepLink != null ? !mDeepLink.equals(holder.mDeepLink) : holder.mDeepLink != null) return false;
        return mErrorMessage != null ? mErrorMessage.equals(holder.mErrorMessage) : holder.mErrorMessage == null;
    }

    @Override
    public int hashCode() {
        int result = mDeepLink != null ? mDeepLink.hashCode() : 0;
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        return result;
    }
}
