/*
 * Each consent event gets a random id, the device's bfg UDID and its creation time in epoch
 * milliseconds when built. Two events for the same policy and action therefore stay distinct. The
 * in-flight flag is transient, so Gson leaves it out of toJsonString.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.UDIDManager;
import com.google.gson.Gson;

import java.util.UUID;

/**
 * One consent event (a policy shown, accepted or declined), as posted to the consent reporting
 * service.
 */
public class gdprReportingData {
    public String clientEventId = UUID.randomUUID().toString();
    public String policyId;
    public String action;
    public String bfgudid = UDIDManager.bfgUDID();
    public long timestamp = System.currentTimeMillis();

    private transient boolean mInFlight;

    public gdprReportingData(String policyId, String action) {
        this.policyId = policyId;
        this.action = action;
    }

    public boolean isInFlight() {
        return mInFlight;
    }

    public void setInFlight(boolean inFlight) {
        mInFlight = inFlight;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
