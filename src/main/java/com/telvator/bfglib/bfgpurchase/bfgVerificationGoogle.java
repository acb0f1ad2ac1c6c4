/*
 * Lazily created singleton whose client check accepts only a GooglePurchase whose receipt verifies
 * against its signature and the store key from bfgSettings. A missing key gives null, which
 * Security.verifyPurchase rejects.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgSettings;

/**
 * Verification for Google Play purchases: a purchase's signature against the store key.
 */
public class bfgVerificationGoogle extends bfgVerification {
    private static bfgVerificationGoogle sInstance;

    public static synchronized bfgVerificationGoogle sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgVerificationGoogle();
        }
        return sInstance;
    }

    @Override
    protected boolean client_verification(Purchase purchase, String user_tag) {
        return purchase instanceof GooglePurchase
                && Security.verifyPurchase(bfgSettings.getString(bfgSettings.BFG_SETTING_STORE_KEY, null), purchase.getReceipt(), ((GooglePurchase) purchase).getSignature());
    }
}
