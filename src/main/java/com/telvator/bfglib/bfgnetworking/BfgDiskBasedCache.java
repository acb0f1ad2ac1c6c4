package com.telvator.bfglib.bfgnetworking;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Volley's disk cache in a folder of the app's cache directory.
 */
public class BfgDiskBasedCache extends DiskBasedCache {
    public BfgDiskBasedCache(File rootDirectory) {
        super(rootDirectory);
    }

    public BfgDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }
}
