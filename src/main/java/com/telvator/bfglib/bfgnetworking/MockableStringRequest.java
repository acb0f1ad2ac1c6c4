/*
 * Lets a StringRequest take a mocked NetworkResponse and deliver it directly. A 2xx body is
 * decoded by StringRequest's parser, using the charset named in the response headers, and passed
 * to the listener. Any other status reaches the error listener as a VolleyError that carries the
 * response.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class MockableStringRequest extends StringRequest implements MockVolley.MockResponse {
    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public MockableStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The short constructor defaults the method to GET.
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    public void mockResponse(NetworkResponse response) {
        int statusCode = response.statusCode;
        if (statusCode >= 200 && statusCode < 300) {
            Response<String> parsedResponse = parseNetworkResponse(response);
            String text = parsedResponse.result;
            deliverResponse(text);
        } else {
            deliverError(new VolleyError(response));
        }
    }
}
