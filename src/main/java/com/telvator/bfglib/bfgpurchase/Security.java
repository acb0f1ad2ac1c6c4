/*
 * Checks whether a purchase's signed data matches its Base64 signature under the store's RSA
 * public key. An empty input, a bad key, bad Base64 or a failed match is logged and gives false,
 * so callers get a plain yes or no and never an exception.
 */
package com.telvator.bfglib.bfgpurchase;

import android.text.TextUtils;
import android.util.Base64;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a store purchase against its signature: SHA1withRSA with the store's public key (Base64,
 * X.509).
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and "" alike, so a missing key, data or signature fails
        // here.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            bfgLog.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is why that
            // exception is caught along with the security ones.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            bfgLog.e(TAG, "Signature verification failed.");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            bfgLog.e(TAG, "Signature verification failed: " + e);
        }
        // Reached both after a failed match and after any caught exception.
        return false;
    }
}
