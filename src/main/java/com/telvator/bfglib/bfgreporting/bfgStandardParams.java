package com.telvator.bfglib.bfgreporting;

/**
 * Base of every event's data: the device info taken when the event is built.
 */
public class bfgStandardParams {
    public bfgDeviceInfoParams deviceInfo;

    public bfgStandardParams() {
        deviceInfo = new bfgDeviceInfoParams();
        deviceInfo.populateAdvertisingInformation();
    }
}
