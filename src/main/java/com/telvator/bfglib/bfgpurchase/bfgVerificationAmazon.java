/*
 * Lazily created singleton that verifies Amazon purchases on the client only: a non-empty receipt
 * id and a store user equal to the current user. onPurchaseFinished posts the started, ended and
 * purchase notifications in order, and passes verified purchases to the purchase service.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgutils.bfgTextUtils;

/**
 * Verification for Amazon purchases. The finished purchase comes back to onPurchaseFinished, which
 * checks its receipt against the current user and reports the result.
 */
public class bfgVerificationAmazon extends bfgVerification {
    private static bfgVerificationAmazon sInstance;

    public static synchronized bfgVerificationAmazon sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgVerificationAmazon();
        }
        return sInstance;
    }

    public void onPurchaseFinished(AmazonPurchase purchase) {
        // With a null purchase the SKU comes from mCurrent_sku, so notifications still name the
        // product. Verification then fails, since null is not an AmazonPurchase.
        String sku = (purchase != null) ? purchase.getSku() : mCurrent_sku;
        sendVerificationStartedNotification(sku);
        if (purchase != null && mServer_tx_time != null) {
            // The time is stamped before the receipt notification and the service request so both
            // carry it.
            purchase.setServerTxTime(mServer_tx_time);
        }
        boolean verified = client_verification(purchase, sku);
        sendVerificationEndedNotification(verified, sku);
        sendPurchaseNotification(verified, sku);
        sendPurchaseNotificationWithReceipt(verified, purchase);
        if (verified) {
            sendSDKPurchaseServicesRequest(purchase);
        }
    }

    @Override
    protected boolean client_verification(Purchase purchase, String user_tag) {
        if (!(purchase instanceof AmazonPurchase)) {
            return false;
        }
        AmazonPurchase amazonPurchase = (AmazonPurchase) purchase;
        // The current user is null after a failed user data request, which makes this comparison
        // false.
        return !bfgTextUtils.isEmpty(amazonPurchase.getReceiptId())
                && amazonPurchase.getUserId().equals(bfgPurchase.sharedInstance().getCurrentUser());
    }
}
