package com.telvator.bfglib.bfgreporting;

/**
 * A marketing tracking event: which channel the player came through, and whether it was a click.
 */
public class bfgMktTrackingEventParams extends bfgStandardParams {
    public String channelSource;
    public String channelSourceId;
    public int clicked;
}
