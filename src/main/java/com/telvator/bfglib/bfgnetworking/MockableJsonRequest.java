/*
 * Abstract generic form of the mock delivery used by the other Mockable requests. The subclass
 * supplies parseNetworkResponse, which JsonRequest leaves abstract. A 2xx response that parses
 * goes to deliverResponse; a failed parse or a non-2xx status goes to deliverError.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

public abstract class MockableJsonRequest<T> extends JsonRequest<T> implements MockVolley.MockResponse {
    public MockableJsonRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    public void mockResponse(NetworkResponse response) {
        int statusCode = response.statusCode;
        // The range is half-open: 200 through 299 are parsed, so 300 and above, for example a 304,
        // become a VolleyError.
        if (statusCode >= 200 && statusCode < 300) {
            Response<T> parsedResponse = parseNetworkResponse(response);
            if (parsedResponse.isSuccess()) {
                T object = parsedResponse.result;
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
