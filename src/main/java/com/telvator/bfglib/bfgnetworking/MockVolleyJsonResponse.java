package com.telvator.bfglib.bfgnetworking;

import java.util.HashMap;
import java.util.Map;

/**
 * The canned response of a mock entry: status (0 means 200), headers and body.
 */
public class MockVolleyJsonResponse {
    public int status;
    public String data;
    public Map<String, String> headers;

    public Map<String, String> getHeaders() {
        return (headers != null) ? headers : new HashMap<String, String>();
    }
}
