/*
 * Named event data whose value table starts empty rather than null.
 */
package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

public class bfgExtraEventDataParams extends bfgStandardParams {
    public String eventName;
    public Hashtable<String, Object> eventData = new Hashtable<>();
}
