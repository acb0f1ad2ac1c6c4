/*
 * Executes one network request synchronously for a bundle. It picks the AbsServer registered for
 * the bundle's SERVER_TYPE, lets that server build the OkHttp Request, runs it with a connect
 * timeout taken from the bundle, and lets the server write the parsed response back into the
 * bundle. Servers are added through addServerType, and with no matching server the bundle comes
 * back unchanged. Transport failures are stored as an error entity under RESULT_PARAM instead of
 * being thrown.
 */
package co.midalor.sdk.internal.net;

import android.os.Bundle;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Processes requests and bundles them for sending to a server.
 */
class RestProcessor {
    public static final String TAG = RestProcessor.class.getSimpleName();
    public static final ServerType DEFAULT_SERVER_TYPE = ServerType.RAVE;

    /**
     * In milliseconds; used when TIMEOUT is missing or below 1, so a TIMEOUT of 0 becomes 30000.
     */
    protected static final int DEF_TIMEOUT = 30000;

    private Map<ServerType, AbsServer> mServersMap;

    public Bundle processRequest(Bundle bundle) {
        if (null == bundle) {
            return null;
        }

        // A missing SERVER_TYPE falls back to the RAVE server.
        ServerType serverType = (ServerType) bundle.getSerializable("SERVER_TYPE");
        if (serverType == null) {
            serverType = DEFAULT_SERVER_TYPE;
        }
        int timeout = bundle.getInt("TIMEOUT", DEF_TIMEOUT);
        if (timeout < 1) {
            timeout = DEF_TIMEOUT;
        }

        return executeRequest(serverType, bundle, timeout);
    }

    private Bundle executeRequest(ServerType serverType, Bundle bundle, int timeout) {
        AbsServer server = mServersMap == null ? null : mServersMap.get(serverType);
        if (server == null) {
            return bundle;
        }
        // getRequest is outside the try, so an exception it throws propagates to the caller
        // instead of becoming an error entity.
        Request request = server.getRequest(bundle);
        try {
            // A new client per request lets each call have its own connect timeout; read and write
            // timeouts keep OkHttp's defaults.
            OkHttpClient client = buildClient(timeout);
            // The response is closed as soon as parseResponse returns, so the server must read
            // everything it needs inside that call.
            try (Response response = client.newCall(request).execute()) {
                RaveLog.d(TAG, "response code:" + response.code());
                // The server's returned bundle replaces the input. If parsing throws, the error
                // entity is added to the original bundle instead.
                bundle = server.parseResponse(bundle, response);
            }
        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to execute HTTP request: " + request.url(), e);
            addNetworkErrorToBundle(bundle, e);
        }
        return bundle;
    }

    private OkHttpClient buildClient(int httpTimeoutInMillis) {
        return new OkHttpClient.Builder()
                .connectTimeout(httpTimeoutInMillis, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    private void addNetworkErrorToBundle(Bundle bundle, Exception e) {
        ErrorEntity errObj = new ErrorEntity();
        AbsNetworkAction action = (AbsNetworkAction) bundle.get("ACTION_PARAM");
        // The error entity's class follows what the action declares, so actions expecting
        // FacebookErrorEntity receive that subtype.
        if (action != null && action.getErrorClass().equals(FacebookErrorEntity.class)) {
            errObj = new FacebookErrorEntity();
        }
        // Transport failures are marked with code 3 and carry the exception's message, which may
        // be null.
        errObj.getError().setCode(3);
        errObj.getError().setMessage(e.getMessage());
        bundle.putSerializable("RESULT_PARAM", errObj);
    }

    public void addServerType(ServerType type, AbsServer server) {
        if (mServersMap == null) {
            // The map is created on first registration, sized to the number of server types.
            mServersMap = new HashMap<>(ServerType.values().length);
        }
        // Null servers are ignored, and registering a type again replaces its earlier server.
        if (server != null) {
            mServersMap.put(type, server);
        }
    }

}
