package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * String request that sends a JSON body, as the reporting services post their events.
 */
public class bfgPostRequest extends MockableStringRequest {
    private final String mBody;

    public bfgPostRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mBody = body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return (mBody != null) ? mBody.getBytes(StandardCharsets.UTF_8) : null;
    }
}
