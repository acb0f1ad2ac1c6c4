package com.telvator.bfglib.bfgpurchase;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the SKUs a product query asked for that the store did not return.
 */
public class ErrorSkus {

    /**
     * Returns null when every requested SKU came back.
     */
    public static String buildLogString(List<String> requestedSkus, List<SkuDetails> skuDetailsList) {
        if (requestedSkus == null) {
            return null;
        }
        List<String> missing = new ArrayList<String>(requestedSkus);
        if (skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                missing.remove(details.getSku());
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        return "The store returned no product information for: " + missing;
    }
}
