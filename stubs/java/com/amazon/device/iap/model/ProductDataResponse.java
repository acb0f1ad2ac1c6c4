/* Stand-in for Amazon In-App Purchasing's ProductDataResponse (Amazon Appstore SDK). */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Has no getRequestId, unlike the SDK's ProductDataResponse, which ties each answer to its
 * request.
 */
public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
