package com.telvator.bfglib.bfgreporting;

import com.google.gson.GsonBuilder;

/**
 * An event on its way to the reporting server: its data, the URL it is posted to and whether it
 * is kept to be sent again when sending fails (the key events: sessions, installs, purchases).
 */
public class bfgReportableEvent {
    private bfgMTSWrapperParams params;
    private String serverPath;
    private boolean retainOnError;
    private transient boolean inFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String serverPath, boolean retainOnError) {
        this.params = params;
        this.serverPath = serverPath;
        this.retainOnError = retainOnError;
    }

    public bfgMTSWrapperParams getParams() {
        return params;
    }

    String getServerPath() {
        return serverPath;
    }

    public boolean isKPI() {
        return retainOnError;
    }

    public boolean isInFlight() {
        return inFlight;
    }

    void setInFlight(boolean inFlight) {
        this.inFlight = inFlight;
    }

    public String toJsonString() {
        return new GsonBuilder().setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create().toJson(params);
    }
}
