package com.telvator.bfglib.bfgutils;

import android.os.SystemClock;

import com.telvator.bfglib.bfgSettings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Times named spans of the start-up; logs each span's length while the setting enablePerfMon is on.
 */
public class PerfMon {
    private static final String TAG = "PerfMon";
    private static final ConcurrentHashMap<String, Long> sStarts = new ConcurrentHashMap<>();

    public static void start(String name) {
        sStarts.put(name, SystemClock.elapsedRealtime());
    }

    public static void stop(String name) {
        Long started = sStarts.remove(name);
        if (started != null && bfgSettings.getBoolean(bfgSettings.BFG_SETTING_ENABLE_PERFMON, false)) {
            bfgLog.debug(TAG, name + " took " + (SystemClock.elapsedRealtime() - started) + " ms");
        }
    }
}
