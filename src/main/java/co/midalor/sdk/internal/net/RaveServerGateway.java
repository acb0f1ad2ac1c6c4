/*
 * Builds and sends JSON HTTP requests to the SDK server through a single OkHttpClient and turns
 * the replies into handler callbacks. The constructor configures that client with an interceptor
 * that fails calls when no network is reported, a 5 second connect timeout, and trust limited to
 * one bundled CA certificate. It also precomputes a user-agent string from device and screen data.
 * Callers get a Request.Builder from createJSONRequest or its per-method wrappers, which add
 * identity, locale, time and session headers and resolve relative paths against the configured
 * server URL. queueRequest then runs the call asynchronously and maps transport failures, HTTP
 * errors, server-declared errors and the "data" object onto the RaveServerJSONResponseHandler
 * through safelyCallback.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.work.WorkManager;

import co.midalor.sdk.R;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.util.Testing;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveServerGateway {

    private static final String TAG = "RaveServerGateway";
    /**
     * Seven placeholders in order: SDK version, OS release, display density (a float via %s),
     * model, manufacturer, and screen width and height in pixels.
     */
    private static final String USER_AGENT_PATTERN = "MidaLor/%s;Android/%s;Density/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface RaveServerJSONResponseHandler {
        public void onResponse(JSONObject responseData, RaveException exception);
    }

    /**
     * On any failure the error is only logged and the builder keeps OkHttp's default trust
     * settings. On success, this client trusts only the single certificate read from the stream.
     */
    private static void setupSSLTrust(OkHttpClient.Builder builder, InputStream pem) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            X509TrustManager trustManager;
            SSLSocketFactory sslSocketFactory;

            // Closing the buffered wrapper also closes the raw resource stream opened by the
            // constructor.
            try (InputStream caInput = new BufferedInputStream(pem)) {
                Certificate ca = cf.generateCertificate(caInput);
                RaveLog.d(TAG, "Trusted CA DN: " + ((X509Certificate) ca).getSubjectDN());

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty keystore; it must be loaded before
                // an entry can be set.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);

                // OkHttp needs the X509TrustManager together with the socket factory; the first
                // manager the factory returns is used.
                trustManager = (X509TrustManager)trustManagers[0];
                sslSocketFactory = sslContext.getSocketFactory();
            }

            builder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception e) {
            RaveLog.e(TAG, "SSL Trust setup failed", e);
        }
    }

    public static class NetworkAvailabilityInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Fails the call before any connection attempt; onFailure maps NoConnectivityError to
            // RaveNoNetworkException.
            if (!MidaLor.isNetworkAvailable()) {
                throw new NoConnectivityError();
            }
            return chain.proceed(chain.request());
        }
    }

    private WorkManager mWorkManager;
    private final OkHttpClient mClient;
    private final String apiVersion;
    private String userAgent;
    private String raveAppId;

    public RaveServerGateway(Context context) {

        // Every setting must be applied before build() at the end of the constructor, because the
        // built client's configuration is fixed.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .addInterceptor(new NetworkAvailabilityInterceptor())
            .connectTimeout(5, TimeUnit.SECONDS);

        // This stream is closed inside setupSSLTrust.
        InputStream pem = context.getResources().openRawResource(R.raw.isrgrootx1);

        setupSSLTrust(clientBuilder, pem);
        this.userAgent = buildUserAgent(context);
        this.apiVersion = "v5";
        // The app ID is read once here, and every request sends it in the Rave-App-UUID header.
        // OkHttp's Headers.Builder rejects a null value, so this setting must be present.
        raveAppId = RaveSettings.get(RaveSettings.General.ApplicationID);

        // In Robolectric builds the read timeout is 200 ms and there is no cache.
        if (Testing.isRobolectricBuild()) {
            // A short read timeout keeps Robolectric test runs from waiting on the network.
            clientBuilder.readTimeout(200, TimeUnit.MILLISECONDS)
                .cache(null);
        }
        mWorkManager = WorkManager.getInstance(context);

        mClient = clientBuilder.build();
    }

    public Request.Builder createJSONGETRequest(String urlPath) {
        return createJSONRequest("GET", urlPath, null);
    }

    public Request.Builder createJSONPOSTRequest(String urlPath, JSONObject body) {
        return createJSONRequest("POST", urlPath, body);
    }

    public Request.Builder createJSONPUTRequest(String urlPath, JSONObject body) {
        return createJSONRequest("PUT", urlPath, body);
    }

    public Request.Builder createJSONDELETERequest(String urlPath, JSONObject body) {
        return createJSONRequest("DELETE", urlPath, body);
    }

    /**
     * A null body gives no body, except for methods OkHttp requires a body for. For example, POST
     * with a null body gets an empty zero-byte body with no media type, while GET or DELETE with
     * null get none.
     */
    public Request.Builder createJSONRequest(String method, String urlPath, JSONObject body) {
        RequestBody requestBody = null;
        if (body != null) {
            requestBody = RequestBody.create(body.toString(), JSON);
        }
        if (requestBody == null && HttpMethod.requiresRequestBody(method)) {
            requestBody = RequestBody.create(new byte[0], null);
        }
        Headers.Builder headerBuilder = new Headers.Builder()
            .add("User-Agent", userAgent)
            .add("Accept-Language", Locale.getDefault().toString())
            .add("Rave-App-UUID", this.raveAppId)
            .add("Timestamp", Integer.toString((int) (Calendar.getInstance().getTimeInMillis() / 1000)));
        // Session headers are added only when the session ID is non-empty; otherwise the request
        // goes out without Sid and Use-Token.
        RaveCoreAuthentication authentication = (RaveCoreAuthentication) MidaLor.authenticationManager;
        String sid = authentication.getSessionID();
        if (!TextUtils.isEmpty(sid)) {
            headerBuilder
                .add("Sid", sid)
                .add("Use-Token", "True");
        }
        Request.Builder requestBuilder = new Request.Builder()
            .method(method, requestBody)
            .headers(headerBuilder.build())
            .url(buildFullURL(urlPath));
        return requestBuilder;
    }

    /**
     * Returns at once; the outcome arrives later through the handler, on OkHttp's callback thread.
     */
    public void queueRequest(Request.Builder builder, RaveServerJSONResponseHandler responseHandler) {
        Request request = builder.build();

        try {
            RaveLog.d(TAG, String.format("Queuing %s Request URL: %s", request.method(), request.url()));
            if (request.body() != null) {
                try {
                    // Logging writes the body into a separate buffer. Bodies built from strings or
                    // bytes can be written again when the call is sent. The outer catch keeps any
                    // logging failure from blocking the request.
                    Request copy = request.newBuilder().build();
                    Buffer buffer = new Buffer();
                    copy.body().writeTo(buffer);
                    RaveLog.d(TAG, "Request Body: " + buffer.readUtf8());
                } catch (IOException e) {
                    RaveLog.d(TAG, "Failed to log Request Body: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // no-op
        }

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String url = call.request().url().toString();
                RaveLog.e(TAG, "Error sending request: " + url, e);
                // Timeouts, refused connections and the interceptor's no-network error are all
                // reported as RaveNoNetworkException; any other I/O failure is wrapped in a plain
                // RaveException.
                if (e instanceof SocketTimeoutException
                    || e instanceof NoConnectivityError
                    || e instanceof ConnectException) {
                    safelyCallback(responseHandler, null, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"), url);
                } else {
                    safelyCallback(responseHandler, null, new RaveException(e), url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String url = call.request().url().toString();
                RaveLog.d(TAG, "Response to URL: " + url);
                // string() reads the whole body and closes it. The text is kept once and used for
                // both logging and parsing.
                String body = response.body().string();
                RaveLog.d(TAG, "Response Body: " + body);

                if (!response.isSuccessful()) {
                    // A non-2xx status is reported from the network response without looking at
                    // the JSON body.
                    ResponseError responseError = new ResponseError(response.networkResponse());
                    safelyCallback(responseHandler, null, new RaveException(responseError), url);
                    return;
                }
                RaveException exception = null;
                JSONObject data = null;
                try {
                    // "error" wins over "data". If "data" is present but not an object,
                    // optJSONObject yields null, and the handler gets null data with a null
                    // exception.
                    JSONObject root = new JSONObject(body);
                    if (root.has("error")) {
                        JSONObject errorObject = root.getJSONObject("error");
                        // A missing code or message throws JSONException, which becomes the
                        // RaveException below.
                        int errorCode = errorObject.getInt("code");
                        String errorMessage = errorObject.getString("message");
                        String arg = getErrorArgument(errorObject);
                        // handleLogicalError makes the callback itself, so this path returns
                        // without reaching the final callback.
                        handleLogicalError(url, errorCode, errorMessage, arg, responseHandler);
                        return;
                    } else if (root.has("data")) {
                        data = root.optJSONObject("data");
                    } else {
                        exception = new RaveException("No error or data found in server response");
                    }
                } catch (JSONException e) {
                    exception = new RaveException(e);
                }
                safelyCallback(responseHandler, data, exception, url);
            }
        });
    }

    /**
     * An array argument is joined, so ["a","b"] gives "a, b"; a missing argument gives null.
     */
    private String getErrorArgument(JSONObject errorObject) {
        Object obj = errorObject.opt("argument");
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            String[] strings = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                strings[i] = array.optString(i);
            }
            return String.join(", ", strings);
        } else {
            return (String) obj;
        }
    }

    private void handleLogicalError(String url, int errorCode, String errorMessage, final String argument, RaveServerJSONResponseHandler responseHandler) {
        // For codes 205 and 760 the session is invalidated first. The handler then gets the
        // exception passed back, or one built from this code and message when that is null; the
        // argument is not used on this path.
        if (errorCode == 205 || errorCode == 760) {
            RaveCoreAuthentication authentication = (RaveCoreAuthentication) MidaLor.authenticationManager;
            authentication.invalidSID((RaveException ex) -> {
                RaveException e = ex;
                if (e == null) {
                    e = new RaveException(errorCode, errorMessage);
                }
                safelyCallback(responseHandler, null, e, url);
            });
        } else {
            // Codes 731 and 302 also log out the connect plugin registered under that name, if one
            // exists, before the error is reported.
            if (errorCode == 731 || errorCode == 302) {
                RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Facebook");
                if (plugin != null) {
                    plugin.logOut();
                }
            }
            safelyCallback(responseHandler, null, RaveException.exception(errorCode, errorMessage, argument), url);
        }
    }

    public WorkManager getWorkManager() {
        return mWorkManager;
    }

    private String buildFullURL(String urlPath) {
        // Absolute http or https URLs pass through unchanged. Otherwise the path goes under
        // ServerURL plus "/v5": "users/me" and "/users/me" both become ServerURL + "/v5/users/me".
        if (urlPath.startsWith("http")) {
            return urlPath;
        } else {
            String slash = "";
            if (!urlPath.startsWith("/")) {
                slash = "/";
            }
            return RaveSettings.get(RaveSettings.General.ServerURL) + "/" + this.apiVersion + slash + urlPath;
        }
    }

    private String buildUserAgent(Context context) {
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics meter = new DisplayMetrics();
        dis.getMetrics(meter);

        int screenWidth = meter.widthPixels;
        int screenHeight = meter.heightPixels;

        // Check the orientation
        int rotation = dis.getRotation();
        // The size is reported as at natural orientation: metrics of 1920x1080 under ROTATION_90
        // give width 1080 and height 1920.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            screenWidth = meter.heightPixels;
            screenHeight = meter.widthPixels;
        }

        // Locale.US keeps the numbers in ASCII digits whatever the device locale is.
        String userAgent = String.format(Locale.US, USER_AGENT_PATTERN, "4.3.2-patch3", Build.VERSION.RELEASE, meter.density, Build.MODEL, Build.MANUFACTURER,
            screenWidth, screenHeight);
        // Spaces become underscores, so a model named "AB 12" is sent as "AB_12".
        userAgent = userAgent.replace(' ', '_');
        return userAgent;
    }

    /**
     * A null handler is ignored, and anything the handler throws is logged so it never reaches
     * OkHttp's callback thread.
     */
    private void safelyCallback(RaveServerJSONResponseHandler responseHandler, JSONObject data, RaveException exception, String url) {
        if (responseHandler != null) {
            try {
                responseHandler.onResponse(data, exception);
            } catch (Throwable ex) {
                RaveLog.e(TAG, "An error was caught sending response back from server for call to [" + url + "]", ex);
            }
        }
    }
}
