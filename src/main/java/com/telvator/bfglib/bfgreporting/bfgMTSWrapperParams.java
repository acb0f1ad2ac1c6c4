package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The envelope of every reported event: its type, its data and who and which session sent it.
 */
public class bfgMTSWrapperParams {
    public String eventType;
    public bfgStandardParams data;
    public String sessionId;
    public long appUserId;
    public String environment;

    public void populateWithDefaultValues() {
        sessionId = bfgSettings.getString("session_id", "");
        appUserId = bfgUtils.uid();
        environment = bfgReporting.sharedInstance().getMTSEnvironment();
    }
}
