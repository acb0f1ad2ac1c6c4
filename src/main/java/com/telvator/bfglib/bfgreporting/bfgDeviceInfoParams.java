/*
 * Collects device identifiers and privacy flags into an object that Gson turns into JSON, using
 * the SerializedName keys. Field initializers capture the Rave id, UDID and hmid when the object
 * is built, and the constructor adds the hashed unique identifier, push status, AppsFlyer id and
 * third-party tracking flag. The advertising fields stay unset until
 * populateAdvertisingInformation is called. toJsonString leaves out hmid, together with whatever
 * bfgDeviceInfoExclusionStrat skips.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.security.NoSuchAlgorithmException;

public class bfgDeviceInfoParams {

    private static final String TAG = "bfgDeviceInfoParams";
    /**
     * These values equal the SerializedName keys of appsFlyerId and thirdPartyTrackingEnabled.
     */
    public static final String DEVINFO_APPS_FLYER_ID = "appsFlyerId";
    public static final String DEVINFO_THIRD_PARTY_TRACKING_ENABLED = "thirdPartyTrackingEnabled";

    @SerializedName("raveId")
    public String raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();

    @SerializedName("bfgudid")
    public String bfgudid = UDIDManager.bfgUDID();

    @SerializedName("hmid")
    public String hmid = bfgRaveInternal.sharedInstance().hmid();

    @SerializedName("googleAdvertisingId")
    public String googleAdvertisingId;

    /**
     * The ad-enabled flags use 1 for enabled and 0 for opted out; 0 is also their default when no
     * id was found.
     */
    @SerializedName("googleAdvertisingEnabled")
    public int googleAdvertisingEnabled;

    @SerializedName("amazonAdvertisingId")
    public String amazonAdvertisingId;

    @SerializedName("amazonAdvertisingEnabled")
    public int amazonAdvertisingEnabled;

    @SerializedName("androidId")
    public String androidId;

    @SerializedName("pushEnabled")
    private int pushEnabled;

    @SerializedName("appsFlyerId")
    private String appsFlyerId;

    @SerializedName("thirdPartyTrackingEnabled")
    private int thirdPartyTrackingEnabled;

    /**
     * Not assigned in this class; Gson omits null fields by default, so this key is absent unless
     * a caller sets it.
     */
    @SerializedName("volatileRaveId")
    public String volatileRaveId;

    public bfgDeviceInfoParams() {
        try {
            // Sends a hex SHA-1 of the identifier; if the algorithm is missing, androidId stays
            // null and is left out of the JSON.
            this.androidId = bfgUtils.sha1StringAsHex(bfgUtils.getUniqueIdentifier());
        } catch (NoSuchAlgorithmException e) {
            bfgLog.e(TAG, "No such algorithm exception SHA1 encoding unique identifier.");
            e.printStackTrace();
        }

        // Push Notifications (Default to check if User has them enabled in the android settings.)
        this.pushEnabled = bfgPushManager.areNotificationsEnabled() ? 1 : 0;

        // AppsFlyer Data
        this.appsFlyerId = DeepLinkAttributionMgr.getInstance().getVendorDeviceId("AppsFlyer");

        // Handle Privacy Policy State (to stop 3rd party tracking)
        this.thirdPartyTrackingEnabled = bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING") ? 0 : 1;
    }

    public void populateAdvertisingInformation() {
        // get the advertising Params from the UDID manager, based upon that object's result.
        if (UDIDManager.googleAid() != null) {
            this.googleAdvertisingId = UDIDManager.googleAid();
            this.googleAdvertisingEnabled = UDIDManager.googleOptedOutOfAds() ? 0 : 1;
        } else if (UDIDManager.amazonAid() != null) {
            this.amazonAdvertisingId = UDIDManager.amazonAid();
            this.amazonAdvertisingEnabled = UDIDManager.amazonOptedOutOfAds() ? 0 : 1;
        } else {
            // this would implicate no advertising id. null.
            bfgLog.e("bfgManager", "No Advertising Ids available for device info parameters");
        }
    }

    public String toJsonString() {
        GsonBuilder gsonBuilder = new GsonBuilder()
                .setExclusionStrategies(new bfgDeviceInfoExclusionStrat(), new ExclusionStrategy() {
                    // Leave the hmid field out of the JSON
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // The name match ignores case, so a field named "HMID" would also be
                        // skipped.
                        if (f.getName().equalsIgnoreCase("hmid")) return true;
                        return false;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                });

        Gson gson = gsonBuilder.create();
        return gson.toJson(this);
    }
}
