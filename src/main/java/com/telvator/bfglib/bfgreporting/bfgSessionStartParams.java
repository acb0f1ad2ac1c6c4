/*
 * Session start event data: retention day, start type and time, channel, and online and Wi-Fi as
 * ints.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgSessionStartParams extends bfgStandardParams {
    public int retentionDay;
    public String sessionStartedType;
    public String sessionStartTime;
    public long sessionStartTimestamp;
    public String channelSource;
    public String channelSourceId;
    public int online;
    public int wifiConnection;
}
