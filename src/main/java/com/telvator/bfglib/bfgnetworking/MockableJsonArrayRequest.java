package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class MockableJsonArrayRequest extends JsonArrayRequest implements MockVolley.MockResponse {
    public MockableJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public void mockResponse(NetworkResponse response) {
        int statusCode = response.statusCode;
        // Any 2xx that parses is handed straight to the listener, bypassing the queue. Other codes
        // reach the error listener as a VolleyError that carries the response.
        if (statusCode >= 200 && statusCode < 300) {
            Response<JSONArray> parsedResponse = parseNetworkResponse(response);
            if (!parsedResponse.isSuccess()) {
                deliverError(parsedResponse.error);
                return;
            }
            JSONArray array = parsedResponse.result;
            deliverResponse(array);
        }
        else {
            deliverError(new VolleyError(response));
        }
    }
}
