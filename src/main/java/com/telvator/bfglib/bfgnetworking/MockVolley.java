/*
 * Hands out one shared instance once initialize has opened a gateway, and can feed a canned HTTP
 * reply straight to a Volley request. mockResponse takes the response section of a MockVolleyJson
 * and builds a NetworkResponse from its status, headers and data. It posts that response to the UI
 * thread, where the request's own MockResponse callback parses and delivers it. A fixed table
 * turns Volley's numeric request methods into names, for the log line written after each delivery.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MockVolley {
    final static private String TAG = "MockVolley";

    /**
     * Built eagerly when the class loads, yet getInstance returns it only after initialize has
     * opened sGateway, so readiness depends on the gateway, not on this field.
     */
    private static MockVolley sInstance;
    private static Gateway sGateway;
    private static HashMap<String, String> sMockFileList;
    public interface MockResponse {void mockResponse(NetworkResponse response);}

    private MockVolleyJson[] mMockControlList = null;
    private HashMap<Integer, String> mMethodIntToString = new HashMap<>();

    static { sInstance = new MockVolley(); sGateway = new Gateway(TAG); sMockFileList = null; }

    private MockVolley() {
        initMethodIntToString();
    }

    public static void initialize() {
        sGateway.open();
    }

    // Blocks until initialized, then returns the single instance.
    public static MockVolley getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public static void loadMockVolley() {
    }

    /**
     * Returns null in three cases, each logged: the file is missing or unreadable, its text is
     * empty, or the text is not a JSON array; a file whose top level is a JSON object also ends up
     * as null.
     */
    private static JSONArray jsonArrayFromFilePath(String filePath)
    {
        // open the file and parse the text.
        File mockFile = new File(filePath);
        if (mockFile.exists() && mockFile.canRead()) {
            String json = bfgFileUtils.readFileToString(filePath);

            if (!bfgTextUtils.isEmpty(json)) {
                try {
                    return new JSONArray(json);
                }
                catch (JSONException e) {
                    bfgLog.d(TAG, String.format("Exception converting JSON string to JSONArray for file at path (%s) is empty. JSON string:\n%s\nException: %s", filePath, json, e.getMessage()));
                }
            }
            else {
                bfgLog.d(TAG, String.format("Error: file at path (%s) is empty.", filePath));
            }
        }
        else {
            bfgLog.d(TAG, String.format("Error: file at path (%s) cannot be read or does not exist.", filePath));
        }

        return null;
    }

    public static void setMockVolley(String sMockVolleyJsonFile)
    {
    }

    private void initMethodIntToString() {
        mMethodIntToString.put(Request.Method.GET, "GET");
        mMethodIntToString.put(Request.Method.HEAD, "HEAD");
        mMethodIntToString.put(Request.Method.POST, "POST");
        mMethodIntToString.put(Request.Method.PUT, "PUT");
    }

    private <T>String methodAsString(Request<T> request) {
        // Only GET, HEAD, POST and PUT are in the table, so a request using Request.Method.DELETE,
        // for example, is logged as UNKNOWN.
        String outMethod = mMethodIntToString.get(request.getMethod());
        if (outMethod != null) return outMethod;
        else return "UNKNOWN";
    }

    public <T> boolean responseShouldBeMocked(final Request<T> request) {
        return false;
    }

    private <T> boolean mockResponse(final Request<T> request, MockVolleyJson mock) {

        // A mock with no response section returns false and delivers nothing; any mock with a
        // response section is posted and returns true.
        MockVolleyJsonResponse response = mock.response;
        if (response != null) {
            // Default to a status code of 200, user can specify a non-200
            int statusCode = (response.status > 0)?response.status:200;

            // Get headers from json, subclasses of volley requests parse
            // for charset and content type.

            Map<String, String> headers = mock.response.getHeaders();

            // Get results data from json and produce a byte buffer to give to
            // the parseNetworkResponse() method.
            // If result is null, produce an array of zero length.

            String responseData = (response.data != null) ? response.data : "";
            // getBytes() encodes with the platform default charset, and notModified is false, so
            // the request parses it as a fresh response.
            final NetworkResponse mockedNetworkResponse = new NetworkResponse(statusCode, responseData.getBytes(), headers, false);
            // Delivery is posted to the UI thread, so this method returns true before the
            // request's listener runs.
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MockResponse)request).mockResponse(mockedNetworkResponse);
                    bfgLog.debug(TAG, String.format(Locale.US, "Response was mocked for %s: %s", methodAsString(request), request.getUrl()));
                }
            });

            return true;
        }

        return false;
    }
}
