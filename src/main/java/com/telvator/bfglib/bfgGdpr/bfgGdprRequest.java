/*
 * Turns an HTTP response body into a JSON array for GDPR requests, for both real network replies
 * and mocked ones. parseNetworkResponse does the parsing on both paths, and mockResponse reuses
 * it, then picks the success or error callback from the status code and the parse result.
 */
package com.telvator.bfglib.bfgGdpr;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprRequest extends JsonArrayRequest implements MockVolley.MockResponse {
    private static final String TAG = bfgGdprRequest.class.getSimpleName();

    public bfgGdprRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // A null response, a body that is not a JSON array, or any other exception all fall
        // through to the same error built below.
        if (response != null) {
            try {
                String jsonString = new String(response.data);
                JSONArray array = new JSONArray(jsonString);
                // The response's cache headers decide how Volley may cache the parsed array.
                return Response.success(array,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException je) {
                bfgLog.e(TAG, "Unable to create valid JSONArray from server response.");
            } catch (Exception e) {
                bfgLog.e(TAG, "Unable to mock GDPR response - " + e.getMessage());
            }
        }

        // This error carries an empty-bodied response instead of the original, so callers see
        // neither status nor body.
        NetworkResponse unknownResponse = new NetworkResponse(new byte[0]);
        return Response.error(new VolleyError(unknownResponse));
    }

    @Override
    public void mockResponse(NetworkResponse response) {
        // Parsing runs before the status check, so a 404 whose body is valid JSON still parses but
        // goes to the error listener.
        Response<JSONArray> parsedResponse = parseNetworkResponse(response);

        // Only 2xx statuses with a parsable body are delivered as results. Anything else is delivered
        // as an error carrying the original mock response.
        if (response.statusCode >= 200 && response.statusCode < 300 && parsedResponse != null
                && parsedResponse.isSuccess()) {
            deliverResponse(parsedResponse.result);
        } else {
            deliverError(new VolleyError(response));
        }
    }
}
