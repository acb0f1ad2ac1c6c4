package com.telvator.bfglib.bfgnetworking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;

/**
 * Owns the app-wide Volley request queue. getInstance blocks until initialize has built it.
 */
public class bfgVolley {
    private static final String TAG = "bfgVolley";

    private static bfgVolley sInstance;
    private static final Gateway sGateway = new Gateway(TAG);

    private static final int TIMEOUT_MS = 60000;
    private final RequestQueue mRequestQueue;

    private bfgVolley() {
        // Configure disk cache.
        // Cache size not specified, it will use the default.
        BfgDiskBasedCache cache = new BfgDiskBasedCache(new File(bfgManager.getBaseContext().getApplicationContext().getCacheDir(), "volley"));

        BasicNetwork network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
        // A Volley queue dispatches nothing until it is started.
        mRequestQueue.start();
    }

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");

        sInstance = new bfgVolley();

        bfgLog.debug(TAG, "STARTUP: initialize completed");

        sGateway.open();
    }

    // Blocks until initialized, then returns the single instance.
    public static synchronized bfgVolley getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T>void addToRequestQueue(Request<T> request) {
        // Only requests still carrying Volley's untouched default policy get the 60-second
        // timeout. A policy set by the caller is kept as is.
        if(hasDefaultRetryPolicy(request)) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        bfgLog.debug(TAG, "Class: " + request.getClass().getName());

        // For Mockable requests, check to see if response should be mocked
        // before attempting to add the request to the queue.
        if((request instanceof MockVolley.MockResponse) && MockVolley.getInstance().responseShouldBeMocked(request)) {
            return;
        }

        mRequestQueue.add(request);
    }

    /**
     * True only for a DefaultRetryPolicy whose timeout and backoff multiplier of 1.0 equal the
     * library defaults and that has not retried yet.
     */
    private boolean hasDefaultRetryPolicy(Request request) {
        // Check for DefaultRetryPolicy by checking if the current retry policy is of the
        // DefaultRetryPolicy type and its values are the same as the defaults.

        boolean result = (request.getRetryPolicy() instanceof DefaultRetryPolicy) &&
                (((DefaultRetryPolicy)request.getRetryPolicy()).getCurrentTimeout() ==
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS) &&
                (((DefaultRetryPolicy)request.getRetryPolicy()).getCurrentRetryCount() == 0) &&
                (((DefaultRetryPolicy)request.getRetryPolicy()).getBackoffMultiplier() ==
                        1.0f);

        return result;
    }
}
