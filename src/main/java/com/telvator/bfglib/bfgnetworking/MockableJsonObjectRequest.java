/*
 * Lets a JsonObjectRequest take a mocked NetworkResponse and deliver it to its own listeners
 * without a network call. A 2xx status is parsed with JsonObjectRequest's parser: a successful
 * parse goes to the listener and a failed parse goes to the error listener. Any other status
 * reaches the error listener as a VolleyError that carries the response.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class MockableJsonObjectRequest extends JsonObjectRequest implements MockVolley.MockResponse {

    public MockableJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public MockableJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    public void mockResponse(NetworkResponse response) {
        int statusCode = response.statusCode;
        // Example: status 204 with empty data parses "" as a JSON object, which fails, so the
        // error listener gets the parse error rather than a null object.
        if (statusCode >= 200 && statusCode < 300) {
            Response<JSONObject> parsedResponse = parseNetworkResponse(response);
            // result is read before the check but used only on success; after a failed parse it is
            // null.
            JSONObject object = parsedResponse.result;
            if (parsedResponse.isSuccess()) {
                deliverResponse(object);
            } else {
                deliverError(parsedResponse.error);
            }
        }
        else {
            deliverError(new VolleyError(response));
        }
    }
}
