/* Stand-in for Amazon In-App Purchasing's ProductType (Amazon Appstore SDK). */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
