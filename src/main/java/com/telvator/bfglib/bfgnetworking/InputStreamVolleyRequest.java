/*
 * A Volley request that delivers the response body as raw bytes to a listener, with optional form
 * parameters and per-request caching.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Request whose result is the raw body of the response, for downloading small files.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mParams;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> params, boolean shouldCache) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
        // Whether Volley's cache may store and serve this response is chosen for each request.
        setShouldCache(shouldCache);
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Cache headers are parsed so that, with caching on, the cache entry follows the server's
        // expiry.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
