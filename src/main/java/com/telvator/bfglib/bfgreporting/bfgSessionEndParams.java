/*
 * Session end event data: start and end as text and timestamps, duration, play time and end type.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgSessionEndParams extends bfgStandardParams {
    public long playTime;
    public String sessionEndedType;
    public String sessionEndTime;
    public long sessionEndTimestamp;
    public String sessionStartTime;
    public long sessionStartTimestamp;
    public long sessionDuration;
}
