/*
 * Fetches a game token from a web service, caches it in bfgSettings with an environment key made
 * of the user's language and app version name, and hands it to waiting listeners. initialize
 * builds the singleton, starts a private Volley queue, subscribes to app-resume notifications,
 * opens the gateway that getInstance goes through, and requests a token if none is cached.
 * waitForToken answers from the cache, fails at once if the last attempt for this environment
 * failed, or parks the listener until the in-flight request ends. A failed or unusable response is
 * retried through retryToken every 10 seconds, and every finish path drains the parked listeners
 * through flushTokenListeners.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgGameTokenManager
{
    private static final String TAG = "bfgGameTokenManager";

    /**
     * The per-attempt Volley timeout is in milliseconds, and so is the pause between attempts
     * below.
     */
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;
    private static final int TOKEN_RETRY_DELAY = 10000;
    /**
     * Extra attempts after the first, so a run that keeps failing makes 11 requests before giving
     * up.
     */
    private static final int MAX_RETRIES_ALLOWED = 10;

    public static final String TOKEN_AVAILABLE_NOTIFICATION = "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION";
    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    public interface TokenListener
    {
        void onCompletion(String token);
        void onError(Exception ex);
    }

    private final static Gateway sGateway = new Gateway("bfgGameTokenManager");
    /**
     * Set once by initialize, and reached by the other methods through getInstance, which waits on
     * sGateway first.
     */
    private static bfgGameTokenManager sInstance = null;

    private RequestQueue mRequestQueue;
    private boolean mInitialized = false;
    private MockableStringRequest mActiveTokenRequest = null;
    /**
     * Listeners parked while a request is in flight, drained all at once by flushTokenListeners.
     */
    private List<TokenListener> mTokenListeners = new ArrayList<>();

    /**
     * Restored only by a successful response, so once it reaches zero a later failing request
     * gives up on its first failure.
     */
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;


    private bfgGameTokenManager()
    {

    }

    /**
     * A second call only logs a warning. The gateway opens only after the queue and observer are
     * set up, so callers waiting in getInstance never see a half-built instance.
     */
    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sInstance == null)
        {
            sInstance = new bfgGameTokenManager();
            sInstance.mInitialized = true;
            sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sInstance.mRequestQueue.start();

            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);
            bfgLog.debug(TAG, "STARTUP: initialize completed");
            sGateway.open();

            // Request a token when App is initialized
            if (getCachedToken() == null)
                sInstance.requestToken();
        }
        else
        {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
        }
    }

    /**
     * Every static entry point comes through here, so they all depend on initialize having run and
     * opened the gateway.
     */
    private static bfgGameTokenManager getInstance()
    {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /**
     * Synchronized on the class, the same lock flushTokenListeners uses to drain the list, so a
     * listener cannot be added between a flush's read and its clear.
     */
    public static synchronized void waitForToken(final TokenListener listener)
    {
        bfgGameTokenManager instance = bfgGameTokenManager.getInstance();

        if (listener == null)
            return;

        // With no service identifier, requestToken could only fail, so the listener gets the error
        // without a request being queued.
        if (bfgTextUtils.isEmpty(bfgGameTokenManager.getGameServiceId()))
        {
            listener.onError(new Exception("No game service identifier"));
            return;
        }

        if (instance.mActiveTokenRequest == null)
        {
            String cachedToken = getCachedToken();
            if (cachedToken != null)
            {
                // Completion handler - when we have a game token
                listener.onCompletion(cachedToken);
                return;
            }

            // requestToken clears the stored token but only a success writes the environment, so a
            // matching environment with no token means the last attempt for this environment ran
            // out of retries. Without a prior success the stored environment is null and never
            // matches, so a fresh request starts.
            if ( getEnvironmentMatch() )
            {
                // No active request and no token, must have failed
                listener.onError(new Exception("Token refresh failed"));
                return;
            }

            // No active request, no token, no failure, request token again...
            instance.requestToken();
        }

        // Notify an error if still missing a token when the active update completes
        instance.mTokenListeners.add(listener);
    }

    public static String getGameServiceId()
    {
        return Config.Companion.getInstance().getTackleboxMarketingConfig().getGameServiceIdentifier();
    }

    /**
     * The key for the cached token, for example language en and version 1.2 give "en_1.2".
     */
    private static String getTokenEnvironment()
    {
        return (bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName());
    }

    private static boolean getEnvironmentMatch()
    { return bfgGameTokenManager.getTokenEnvironment().equals(bfgSettings.getString("game_service_token_environment", null)); }

    /**
     * Invoked through the "bfg_app_resume" observer registered in initialize. It starts a request
     * only if nothing is cached and none is already running.
     */
    public void notificationAppResume(NSNotification notification)
    {
        // Completion handler - app resumed
        if (getCachedToken() == null && mActiveTokenRequest == null)
            requestToken();
    }

    /**
     * Returns null until initialized, and also when the stored environment differs from the
     * current one. For example, a token saved under "en_1.2" is hidden after the language changes
     * to fr, since the key becomes "fr_1.2".
     */
    public static String getCachedToken()
    {
        bfgGameTokenManager instance = bfgGameTokenManager.getInstance();
        if (instance.mInitialized == false)
            return null;

        if (getEnvironmentMatch() == false)
            return null;

        return bfgSettings.getString("game_service_token", null);
    }

    /**
     * The cache is read once before the list is taken, so every drained listener gets the same
     * outcome: the token, or an error if it is null.
     */
    private void flushTokenListeners()
    {
        String cachedToken = getCachedToken();
        List<TokenListener> listeners;

        // Taken and emptied under the lock waitForToken holds, so no listener is added after the
        // flush and lost. The listeners run outside it.
        synchronized (bfgGameTokenManager.class)
        {
            listeners = new ArrayList<>(mTokenListeners);
            mTokenListeners.clear();
        }

        for (TokenListener listener : listeners)
        {
            if (cachedToken == null)
            {
                // Completion handler - after attempting to get a game token and failing
                listener.onError(new Exception("Token refresh failed"));
            }
            else
            {
                // Completion handler - when we have a game token
                listener.onCompletion(cachedToken);
            }
        }
    }

    /**
     * Also the entry for each retry. It recomputes language, version and endpoint on every call,
     * so a retry after an environment change asks for the new environment.
     */
    private void requestToken()
    {
        // Clearing first makes getCachedToken return null while the request runs, and keeps it
        // null if every attempt fails.
        bfgSettings.set("game_service_token", null);

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // Retries leave mActiveTokenRequest set, so the refreshing notification is posted only
        // when a new refresh cycle starts.
        if (mActiveTokenRequest == null && center != null)
        {
            center.postNotification(NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null), 0);
        }

        final String serviceIdentifier = bfgGameTokenManager.getGameServiceId();

        // Without an identifier the cycle ends here: the active request is cleared and parked
        // listeners get an error, since the cache was just emptied.
        if (bfgTextUtils.isEmpty(serviceIdentifier))
        {
            bfgLog.e(TAG,"Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            flushTokenListeners();
            return;
        }

        final String store;
        // Only "amazon" is sent as amazon. Every other store name, including an unknown one, is
        // sent as play.
        switch (bfgAppUtils.getAppStoreName())
        {
            case "amazon":
                store = "amazon";
                break;
            case "play":
            default:
                store = "play";
                break;
        }

        final String locale = bfgUtils.userPreferredLanguage();
        final String versionCode = bfgUtils.getAppVersionName();
        final String environment = getTokenEnvironment();
        String fullEndpoint = bfgSettings.getString("bfg_game_token_service", "https://identity.platform.example") + "/identity/gameTokens";

        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, fullEndpoint,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The language or version changed while this request was in flight, so its
                    // token would be stored under a stale key. A retry asks again for the current
                    // environment and uses one of the retries.
                    if (getTokenEnvironment().equals(environment) == false)
                    {
                        retryToken();
                        return;
                    }

                    try
                    {
                        JSONObject jsonResponse = new JSONObject(response);
                        String fetchedToken = jsonResponse.getString("token");

                        // A missing "token" key throws JSONException and lands in the catch below,
                        // while an empty value is handled here. Both retry.
                        if (bfgTextUtils.isEmpty(fetchedToken) == false)
                        {
                            bfgSettings.set("game_service_token", fetchedToken);
                            bfgSettings.set("game_service_token_environment", environment);

                            // Token and environment are both stored before listeners are flushed,
                            // so getCachedToken in flushTokenListeners sees the new token.
                            resetRetriesAvailable();
                        }
                        else
                        {
                            bfgLog.e(TAG, "Missing 'token' element from JSON: " + response);
                            retryToken();
                            return;
                        }
                    }
                    catch (JSONException e)
                    {
                        retryToken();
                        return;
                    }

                    // Cleared on success (and in retryToken once no retries are left). While retries run, waitForToken and
                    // notificationAppResume see a request in flight and start no parallel request.
                    mActiveTokenRequest = null;
                    flushTokenListeners();

                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(TOKEN_AVAILABLE_NOTIFICATION, null), 0);
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts retry the same way as bad responses.
                    retryToken();
                }
            })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("bundleExternalId", bfgUtils.getAppIdentifier());
                params.put("gameExternalId", serviceIdentifier);
                params.put("languageCode", locale);
                params.put("marketplace", store);
                params.put("version", versionCode);
                params.put("platform", "android");

                return (new JSONObject(params)).toString().getBytes();
            }
        };

        // Volley itself makes no retries (zero retries, no backoff), so retryToken is the only
        // retry mechanism.
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0.0f));
        mActiveTokenRequest.setShouldCache(false);
        mRequestQueue.add(mActiveTokenRequest);
    }

    /**
     * Each call uses one retry and schedules requestToken 10 seconds later, leaving
     * mActiveTokenRequest set in the meantime. When none are left, it ends the cycle instead.
     */
    private void retryToken()
    {
        if (mRetriesAvailable > 0)
        {
            mRetriesAvailable --;

            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        requestToken();
                    }
                },
                TOKEN_RETRY_DELAY);
        }
        else
        {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            // The token was cleared when the request started, so the flush reports an error to
            // every parked listener.
            mActiveTokenRequest = null;
            flushTokenListeners();
        }
    }

    private void resetRetriesAvailable()
    {
        mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }
}
