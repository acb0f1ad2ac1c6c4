package co.midalor.bigfishscenepack.susi;

import android.os.Build;
import android.text.TextUtils;

import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Used for making HTTP requests to the server
 *
 */
@SuppressWarnings("deprecation")
public class SusiServer {
    /** The Constant TAG. */
    private static final String TAG = "SusiServer";

    /** The Constant CONTENT_TYPE. */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Content type for GET requests and for JSON POST bodies.
     */
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * The form-encoded content type, sent by postXml together with its UrlEncodedFormEntity body.
     */
    private static final String CONTENT_TYPE_XML = "application/x-www-form-urlencoded";

    private static final String HOST = "https://susi.portal.example";
    /** The singleton instance. */
    private static SusiServer sInstance;

    /** The m http client. */
    private HttpClient mClient;

    /** The m host. */
    private String mHost;

    /**
     * Built once per instance as "RaveAndroidClient/<model>/<manufacturer>/1.0" and attached to
     * every request in doHTTP.
     */
    private String mUserAgent;

    /**
     * Gets the single instance of SusiServer.
     *
     * @return single instance of SusiServer
     */
    public static synchronized SusiServer getInstance() {
        // Lazily created under the class lock. The constructor is public, so other instances with
        // their own client can still exist.
        if (sInstance == null) {
            sInstance = new SusiServer();
        }
        return sInstance;
    }

    /**
     * Instantiates a new SusiServer.
     */
    public SusiServer() {
        mUserAgent= "RaveAndroidClient/" + Build.MODEL + "/" + Build.MANUFACTURER + "/" + "1.0";
        mClient = createClient();
        mHost = HOST;
    }

    /**
     * Creates the HTTP client.
     *
     * @return the HTTP client
     */
    private HttpClient createClient() {
        // This client is used only to borrow its connection manager and params for the client
        // returned below.
        HttpClient client = new DefaultHttpClient();

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are checked against the system trust store
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new SusiSSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // Registering "https" on port 443 replaces that scheme's socket factory in this
            // manager, so every https request goes through ssf.
            sr.register(new Scheme("https", ssf, 443));
            // The new client shares ccm, so the scheme registered above applies to it.
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            RaveLog.e(TAG, "Unable to create HTTP/HTTPS client!", ex);
        }
        return null;
    }

    /**
     * Performs a HTTP GET on specified path.
     *
     * @param <T>  the generic type of the response to be returned.
     * @param path the path to GET
     * @param type the type {@link Class} to be used in the return value.
     * @return the GET operation response as {@link Class} type.
     * @throws SocketTimeoutException the socket timeout exception
     */
    public <T> T get(String path, Class<T> type) throws SocketTimeoutException {
        // Build the HTTP Request
        HttpGet httpget = new HttpGet(buildFullURL(path));
        // Only GET, PUT and DELETE go through buildFullURL and gain responseformat=json. Both POST
        // methods use mHost + path exactly as given.
        httpget.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);

        return doHTTP(httpget, type);
    }

    /**
     * Performs a HTTP POST on specified path.
     *
     * @param <T>    the generic type of the response to be returned.
     * @param path   the path to POST
     * @param params the parameters list for POST data
     * @param type   the type {@link Class} to be used in the return value.
     * @return the POST operation response as {@link Class} type.
     * @throws SocketTimeoutException             the socket timeout exception
     */
    public <T> T postXml(String path, List<NameValuePair> params, Class<T> type) throws SocketTimeoutException {
        // Build the HTTP Request
        HttpPost httppost = new HttpPost(mHost + path);

        try {
            // The form is encoded as UTF-8, as the JSON bodies are. If building the entity
            // throws, the request is still sent, without a body.
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // setHeader replaces any Content-Type already on the request.
            httppost.setHeader(CONTENT_TYPE, CONTENT_TYPE_XML);
        } catch (Throwable t) {
            RaveLog.e(TAG, "Exception parsing post body", t);
        }

        return doHTTP(httppost, type);
    }

    /**
     * Performs a HTTP POST on specified path
     *
     * @param <T>    the generic type of the response to be returned.
     * @param path   the path to POST
     * @param data   the JSON containing the post data
     * @param type   the type {@link Class} to be used in the return value.
     * @return the POST operation response as {@link Class} type.
     * @throws SocketTimeoutException             the socket timeout exception
     */
    public <T> T post(String path, JSONObject data, Class<T> type) throws SocketTimeoutException {
        // Build the HTTP Request
        HttpPost httppost = new HttpPost(mHost + path);
        httppost.setHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);

        // A null data object produces a POST that carries the JSON content type but has no body.
        if (data != null) {
            try {
                StringEntity entity = new StringEntity(data.toString(), "UTF-8");
                httppost.setEntity(entity);
            } catch (Throwable t) {
                RaveLog.e(TAG, "Exception parsing post body", t);
            }
        }

        return doHTTP(httppost, type);
    }

    /**
     * Performs a HTTP PUT on specified path
     *
     * @param <T>  the generic type of the response to be returned.
     * @param path the path to PUT
     * @param type the type {@link Class} to be used in the return value.
     * @return the PUT operation response as {@link Class} type.
     * @throws SocketTimeoutException             the socket timeout exception
     */
    public <T> T put(String path, Class<T> type) throws SocketTimeoutException {
        // Build the HTTP Request
        HttpPut httpput = new HttpPut(buildFullURL(path));

        return doHTTP(httpput, type);
    }

    /**
     * Performs a HTTP DELETE on specified path
     *
     * @param <T>  the generic type of the response to be returned.
     * @param path the path to query
     * @param type the type {@link Class} to be used in the return value.
     * @return the DELETE operation response as {@link Class} type.
     * @throws SocketTimeoutException  the socket timeout exception
     */
    public <T> T delete(String path, Class<T> type) throws SocketTimeoutException {
        // Build the HTTP Request
        HttpDelete httpdel = new HttpDelete(buildFullURL(path));

        return doHTTP(httpdel, type);
    }

    /**
     * Builds the full url of the specified path which includes the HOST and the resource path. Any extra parameters can be
     * added to the end of this url.
     *
     * @param path the specified path to build url for
     * @return the full URL
     */
    private String buildFullURL(String path) {
        // For example, "/a" becomes mHost + "/a?responseformat=json", and "/a?x=1" becomes mHost +
        // "/a?x=1&responseformat=json".
        String url = mHost + path;
        if (url.contains("?")) {
            url = url + "&";
        } else {
            url = url + "?";
        }
        url = url + "responseformat=json";

        return url;
    }

    /**
     * Do HTTP request.
     *
     * @param <T>     the generic type of the response to be returned.
     * @param request the actual request
     * @param type    the type {@link Class} to be used in the return value.
     * @return the return value.
     * @throws SocketTimeoutException             the socket timeout exception
     */
    private <T> T doHTTP(HttpRequestBase request, Class<T> type) throws SocketTimeoutException {
        // For GET, PUT and DELETE the logged URI includes the query string.
        RaveLog.i(TAG, "Performing " + request.getMethod() + " to " + request.getURI());
        T returnValue = null;
        // Added after the method-specific headers, so every request carries both. Locale.toString
        // uses an underscore form such as "en_US".
        request.addHeader("Accept-Language", Locale.getDefault().toString());
        request.addHeader("User-Agent", mUserAgent);

        try {
            ResponseHandler<HttpResponse> responseHandler = new ResponseHandler<HttpResponse>() {
                public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    int responseCode = response.getStatusLine().getStatusCode();
                    // When execute is given a handler, the connection is released once
                    // handleResponse returns. Buffering here keeps the body readable for the log
                    // below and again later in parseResponse.
                    BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());
                    String rawResponse = EntityUtils.toString(bufferedHttpEntity);

                    RaveLog.i(TAG, "response code:" + responseCode);
                    if (!TextUtils.isEmpty(rawResponse)) {
                        GGTextUtils.print(TAG, "response", rawResponse);
                    }
                    // Swaps the now-consumed original entity for the buffered copy that
                    // parseResponse will read.
                    response.setEntity(bufferedHttpEntity);
                    response.setStatusLine(response.getStatusLine());

                    return response;
                }
            };

            HttpResponse response = mClient.execute(request, responseHandler);

            // Parsing happens for every status code. A body that does not map onto type throws, is
            // caught below, and the method returns null.
            returnValue = parseResponse(response, type);
        } catch (SocketTimeoutException soe) {
            // The original timeout is logged. Callers receive a new SocketTimeoutException whose
            // message is the key "BFServerUnavailableStr".
            RaveLog.e(TAG, "Error, server unavailable", soe);
            // Rethrow exception for caller to handle
            throw new SocketTimeoutException("BFServerUnavailableStr");
        } catch (Exception e) {
            // Protocol, I/O and parsing failures all end here: they are logged and null is
            // returned.
            RaveLog.e(TAG, "Error performing HTTP request", e);
        }

        return returnValue;
    }

    /**
     * Parses the successful HTTP response into specified return type and returns it.
     *
     * @param response the HTTP server response returned for a HTTP request.
     * @param type     the type {@link Class} to be used in the return value.
     * @return the response as {@link Class} type
     * @throws IOException Signals that an I/O exception has occurred.
     */
        private <T> T parseResponse(HttpResponse response, Class<T> type) throws IOException {
            String responseString = streamToString(response.getEntity().getContent());
            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown JSON fields are ignored, so response classes need only declare the fields
            // they read.
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Strip out leading parenthesis if needed
            if (responseString.startsWith("(") && responseString.endsWith(");")) {
                // Unwraps a body wrapped as "(...);". For example, "({"a":1});" has length 10, and
                // substring(1, 8) yields {"a":1}.
                responseString = responseString.substring(1, responseString.length() - 2);
            }

            return objectMapper.readValue(responseString, type);
        }

    /**
     * Converts a readable {@link InputStream} to a String.
     *
     * @param inStream the {@link InputStream} to be read from.
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    String streamToString(InputStream inStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String line;
        // readLine drops line terminators, so the lines are joined with nothing between them. This
        // is harmless for JSON, where raw newlines can only be whitespace.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }
}
