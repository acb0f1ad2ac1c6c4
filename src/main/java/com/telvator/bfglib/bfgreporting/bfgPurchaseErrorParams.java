/*
 * Event data for a failed purchase: three numeric status codes plus the product and order ids,
 * copied as given.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgPurchaseErrorParams extends bfgStandardParams {
    public int qgStatus;
    public int responseCode;
    public int responseStatus;
    public String productId;
    public String orderId;

    public bfgPurchaseErrorParams(int qgStatus, int responseCode, int responseStatus, String productId, String orderId) {
        this.qgStatus = qgStatus;
        this.responseCode = responseCode;
        this.responseStatus = responseStatus;
        this.productId = productId;
        this.orderId = orderId;
    }
}
