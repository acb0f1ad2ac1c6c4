/*
 * Push notification tracking data with only the inherited channel fields.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgPushTrackingParams extends bfgMktTrackingEventParams {
}
