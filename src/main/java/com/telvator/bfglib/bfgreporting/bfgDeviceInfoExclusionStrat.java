package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves the attribution id out of the device info once the player has declined third-party
 * tracking.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == bfgDeviceInfoParams.class
                && f.getName().equals(bfgDeviceInfoParams.DEVINFO_APPS_FLYER_ID)
                && bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
