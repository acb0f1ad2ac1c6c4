/*
 * Provides a device identifier, preferring the advertising ID and falling back to ANDROID_ID and
 * then a random value. init hands a listener to AdvertisingIdClient, and deviceId stays null until
 * one of its methods runs, so getDeviceId called earlier returns null.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import co.midalor.util.logger.RaveLog;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This class manages the Android device Id
 */
public class RaveDeviceIDManager {
    private static final String TAG = "RaveDeviceIDManager";
    private static final int DEVICE_ID_TRUNCATE_LENGTH = 32;

    /**
     * Used by the fallback to reach the content resolver; setContext replaces it.
     */
    private Context context;
    private String deviceId;

    public RaveDeviceIDManager(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Initialize Android Device ID
     */
    public void init() {
        AdvertisingIdClient.getAdvertisingId(context, new AdvertisingIdClient.Listener() {

            @Override
            public void onAdvertisingIdClientFinish(
                    AdvertisingIdClient.AdInfo adInfo) {
                // Limited ad tracking or an empty ID both go to the fallback, so the advertising
                // ID is used only when tracking is allowed.
                if (adInfo.isLimitAdTrackingEnabled() || TextUtils.isEmpty(adInfo.getId())) {
                    RaveLog.d(TAG, "User has limitedAdTracking or empty adId");
                    SetDeviceIdFallback();
                } else {
                    deviceId = adInfo.getId();
                    RaveLog.d(TAG, "ID loaded from AdvertisingIdClient: " + deviceId);
                }
            }

            @Override
            public void onAdvertisingIdClientFail(Exception exception) {
                SetDeviceIdFallback();
            }
        });
    }

    private void SetDeviceIdFallback() {
        // ANDROID_ID is tried first and cut to its first 32 characters when longer.
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(deviceId)) {
            RaveLog.d(TAG, "ID loaded from ANDROID_ID: " + deviceId);
            if (deviceId.length() > DEVICE_ID_TRUNCATE_LENGTH) {
                deviceId = deviceId.substring(0, DEVICE_ID_TRUNCATE_LENGTH);
            }
        }

        if (TextUtils.isEmpty(deviceId)) {
            // A 64-bit random number in hex, at most 16 digits and shorter with leading zeros
            // (value 255 gives "ff"); nothing here stores it, so each fallback makes a new one.
            deviceId = new BigInteger(64, new SecureRandom()).toString(16);
            RaveLog.d(TAG, "ID loaded from SecureRandom: " + deviceId);
        }
    }
}
