/*
 * Fills the marketing tracking fields for an interstitial. The channel source is always
 * "BFinterstitials".
 */
package com.telvator.bfglib.bfgreporting;

/**
 * Tracking of one interstitial transition; channelSourceId is the scenario id.
 */
public class bfgInterstitialTrackingParams extends bfgMktTrackingEventParams {
    public String transitionId;
    public String transitionType;

    public bfgInterstitialTrackingParams(String scenarioId, String transitionId, String transitionType, boolean clicked) {
        this.channelSource = "BFinterstitials";
        this.channelSourceId = scenarioId;
        this.transitionId = transitionId;
        this.transitionType = transitionType;
        // The inherited clicked field is an int, so true becomes 1 and false becomes 0.
        this.clicked = clicked ? 1 : 0;
    }
}
