/* Stand-in for Amazon In-App Purchasing's Receipt (Amazon Appstore SDK). The stand-in revokes nothing. */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isCanceled() {
        return false;
    }

    @Override
    public String toString() {
        return "(receiptId: " + receiptId + ", sku: " + sku + ", productType: " + productType + ")";
    }
}
