/*
 * Keeps one status record per product in a static map, keyed by the trimmed, lower-cased product
 * ID, with the outcome stored as an ErrorCode string. getPurchaseStatus creates a missing record,
 * giving it BILLING_UNAVAILABLE until serviceIsStarted is true and UNDEFINED after that. The two
 * translate methods turn Google response codes and Amazon request status ordinals into the same
 * ErrorCode strings, using tables built lazily on first use. toDictionary derives the success and
 * canceled flags from the code, and toJson serializes that map with Gson.
 */
package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.PurchaseResponse;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class PurchaseStatus {
    public static class Key {
        public static final String PRODUCT_ID = "ProductId";
        public static final String IS_SUCCESSFUL = "IsSuccessful";
        public static final String IS_CANCELED = "IsCanceled";
        public static final String IS_RESTORED = "IsRestored";
        public static final String ERROR_CODE = "ErrorCode";
    }

    public static class ErrorCode {
        public static final String SUCCESS = "SUCCESS";
        public static final String DEVELOPER_ERROR = "DEVELOPER_ERROR";
        public static final String FAILURE = "FAILURE";
        public static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
        public static final String ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED";
        public static final String ITEM_NOT_OWNED = "ITEM_NOT_OWNED";
        public static final String ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE";
        public static final String SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
        public static final String SERVICE_TIMEOUT = "SERVICE_TIMEOUT";
        public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
        public static final String USER_CANCELED = "USER_CANCELED";
        public static final String VALIDATION_FAILED = "VALIDATION_FAILED";
        public static final String BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
        public static final String UNDEFINED = "UNDEFINED";
        public static final String IN_PROGRESS = "IN_PROGRESS";
    }

    /**
     * Read by getPurchaseStatus: while false, a new record starts as BILLING_UNAVAILABLE; once
     * true, new and existing BILLING_UNAVAILABLE records become UNDEFINED.
     */
    static boolean serviceIsStarted = false;
    private String productId;
    String errorCode;
    Boolean isRestored = false;
    /**
     * Negative value entered in both translation tables, so it maps to VALIDATION_FAILED; it
     * cannot collide with an Amazon enum ordinal, which is never negative.
     */
    static final int VALIDATION_FAILED = -100;
    static final int AMAZON_USER_CANCELLED = -101;

    /**
     * Shared by all callers; a product looked up as " Gems " and as "gems" gets the same record.
     */
    private static HashMap<String, PurchaseStatus> purchaseStatusForProduct = new HashMap<>();
    private static HashMap<Integer, String> googleResponseCodeToErrorCode;
    private static HashMap<Integer, String> amazonRequestStatusToErrorCode;

    PurchaseStatus(String aProductId, String aErrorCode) {
        productId = aProductId;
        errorCode = aErrorCode;
    }

    /**
     * Keys come from toDictionary; Gson writes them in HashMap iteration order, which is not
     * fixed.
     */
    public String toJson() {
        Gson gson = new Gson();
        HashMap<String, Object> map = this.toDictionary();
        return  gson.toJson(map);
    }

    static PurchaseStatus getPurchaseStatus(String productId) {
        // Lower-casing uses the device's default locale, so the stored key can depend on the
        // device language.
        if (!bfgTextUtils.isEmpty(productId))
            productId = productId.trim().toLowerCase(Locale.getDefault());

        // A null or empty product ID skips normalization and is never stored, so each such call
        // returns a new record that is not kept.
        PurchaseStatus status = purchaseStatusForProduct.get(productId);
        if (status == null) {
            String errorCode = ErrorCode.BILLING_UNAVAILABLE;
            if (serviceIsStarted)
                errorCode = ErrorCode.UNDEFINED;
            status = new PurchaseStatus(productId, errorCode);
            if(!bfgTextUtils.isEmpty(productId)) {
                purchaseStatusForProduct.put(productId, status);
            }
        }
        // Once the service starts, clear the BILLING_UNAVAILABLE code.
        // This will prevent restored transactions from seeing it.
        if (status.errorCode == ErrorCode.BILLING_UNAVAILABLE && serviceIsStarted) {
            status.errorCode = ErrorCode.UNDEFINED;
        }
        return status;
    }
    /**
     * Codes missing from the table, such as 99, become FAILURE.
     */
    void translateGoogleResponseCodeToErrorCode(int responseCode) {
        errorCode = getErrorCodeForGoogleResponseCode(responseCode);
    }
    /**
     * The Integer is unboxed for the lookup, so a null status throws NullPointerException.
     */
    void translateAmazonResponseCodeToErrorCode(Integer requestStatus) {
        errorCode = getErrorCodeForAmazonRequestStatus(requestStatus);
    }
    HashMap<String, Object> toDictionary() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put(Key.PRODUCT_ID, productId);
        // errorCode must be non-null here, or equals throws; the success and canceled flags are
        // derived from it and are not stored.
        dict.put(Key.IS_SUCCESSFUL, errorCode.equals(ErrorCode.SUCCESS));
        dict.put(Key.IS_CANCELED, errorCode.equals(ErrorCode.USER_CANCELED));
        dict.put(Key.IS_RESTORED, isRestored);
        dict.put(Key.ERROR_CODE, errorCode);
        return dict;
    }
    private String getErrorCodeForGoogleResponseCode(int responseCode) {
        String code;
        // The table is static and built on the first call, then reused; for example, 7 gives
        // ITEM_ALREADY_OWNED and 0 gives SUCCESS.
        if (googleResponseCodeToErrorCode == null) {
            googleResponseCodeToErrorCode = new HashMap<>();
            googleResponseCodeToErrorCode.put(3, ErrorCode.BILLING_UNAVAILABLE);
            googleResponseCodeToErrorCode.put(5, ErrorCode.DEVELOPER_ERROR);
            googleResponseCodeToErrorCode.put(6, ErrorCode.FAILURE);
            googleResponseCodeToErrorCode.put(-2, ErrorCode.FEATURE_NOT_SUPPORTED);
            googleResponseCodeToErrorCode.put(7, ErrorCode.ITEM_ALREADY_OWNED);
            googleResponseCodeToErrorCode.put(8, ErrorCode.ITEM_NOT_OWNED);
            googleResponseCodeToErrorCode.put(4, ErrorCode.ITEM_UNAVAILABLE);
            googleResponseCodeToErrorCode.put(0, ErrorCode.SUCCESS);
            googleResponseCodeToErrorCode.put(-1, ErrorCode.SERVICE_DISCONNECTED);
            googleResponseCodeToErrorCode.put(-3, ErrorCode.SERVICE_TIMEOUT);
            googleResponseCodeToErrorCode.put(2, ErrorCode.SERVICE_UNAVAILABLE);
            googleResponseCodeToErrorCode.put(1, ErrorCode.USER_CANCELED);
            googleResponseCodeToErrorCode.put(VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED);

        }

        code = googleResponseCodeToErrorCode.get(responseCode);
        if (code!=null)
            return code;
        return ErrorCode.FAILURE;
    }
    /**
     * Keys are ordinals of Amazon's PurchaseResponse.RequestStatus, so this mapping depends on the
     * order of that enum's constants.
     */
    private String getErrorCodeForAmazonRequestStatus(int requestStatus) {
        String code;
        if (amazonRequestStatusToErrorCode == null) {
            amazonRequestStatusToErrorCode = new HashMap<>();
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.ALREADY_PURCHASED.ordinal(), ErrorCode.ITEM_ALREADY_OWNED);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.FAILED.ordinal(), ErrorCode.FAILURE);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.INVALID_SKU.ordinal(), ErrorCode.ITEM_UNAVAILABLE);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.NOT_SUPPORTED.ordinal(), ErrorCode.FEATURE_NOT_SUPPORTED);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.SUCCESSFUL.ordinal(), ErrorCode.SUCCESS);
            amazonRequestStatusToErrorCode.put(VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED);
        }

        // Any status not in the table, including any RequestStatus constant not listed above,
        // falls back to FAILURE.
        code = amazonRequestStatusToErrorCode.get(requestStatus);
        if (code!=null)
            return code;
        return ErrorCode.FAILURE;
    }
}
