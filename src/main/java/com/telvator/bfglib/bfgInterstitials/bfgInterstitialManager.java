package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.BfgDiskBasedCache;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recieves and displays messages (scenarios) from the Scenario Service.
 */
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {
    private static final String TAG = bfgInterstitialManager.class.getSimpleName();
    private static final bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();
    private static final Gateway sGateway = new Gateway(TAG);

    private static final String DEFAULT_INTERSTITIAL_SERVER_URL = "https://scenario.service.example/scenario/v2/scenario";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 15; // 15 MiB
    private static final int SHOW_TIMEOUT_MS = 5000;
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30000;
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 4500;
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 259200; // 3 days in seconds.
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";

    private RequestQueue mRequestQueue;
    private String mPresentingPlacement = null;
    private bfgInterstitialScenarioParam mPresentingScenario = null;
    private bfgInterstitialActivity mPresentingActivity = null;
    private PlacementListener mPresentingListener = null;
    private int mPresentingId = 0;
    private bfgInterstitialTrackingParams mLastClickedParam;
    private final Object mInterstitialManagerLock = new Object();
    private Timer mShowExpirationTimer;

    private bfgInterstitialManager() {
    }

    /**
     * Initializes the interstitial message manager. Call this once when starting the
     * program.
     */
    public synchronized static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");

        // Returning here leaves the gateway closed, so getInstance() callers keep waiting.
        if (!bfgAssert.isNotNull(bfgManager.getBaseContext(), "Unable to initialize Interstitial Manager. Context cannot be null."))
            return;

        // Images are cached in their own subfolder of the app cache, capped at 15 MiB (15,728,640
        // bytes).
        String cacheDir = bfgManager.getBaseContext().getCacheDir().getAbsolutePath() + "/bfginterstitials";
        BfgDiskBasedCache cache = new BfgDiskBasedCache(new File(cacheDir), DISK_CACHE_SIZE);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        sSharedInstance.mRequestQueue = new RequestQueue(cache, network);

        NSNotificationCenter.defaultCenter().addObserver(
                sSharedInstance,
                "handleTokenChangeNotification",
                "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION",
                null);

        // The queue is started before the provider is registered, so placements requested through
        // bfgPlacementsInternal can enqueue at once.
        sSharedInstance.mRequestQueue.start();

        bfgPlacementsInternal.registerProvider(sSharedInstance);
        if (bfgTextUtils.isEmpty(bfgGameTokenManager.getGameServiceId()))
            bfgLog.i(TAG, "Disabled, no game service id");

        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opened last: getInstance() blocks until every step above has run.
        sGateway.open();
    }
    public static bfgInterstitialManager getInstance() {
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }
    public static void showPlacement(final String placement, final PlacementListener listener) {
        sSharedInstance.showPlacement(placement, false, listener);
    }

    public static void cachePlacement(final String placement, final CacheListener listener) {
        // Public caching only downloads the scenario and its images; it never touches the
        // presenting state or the show timer.
        sSharedInstance.cachePlacement(placement, new InternalCacheListener() {
            @Override
            public boolean onScenarioFetched() {
                return true;
            }

            @Override
            public void onCompletion(bfgInterstitialScenarioParam params) {
                if (listener != null)
                    listener.onCompletion(placement, params.id);
            }

            @Override
            public void onError(Exception e) {
                if (listener != null)
                    listener.onError(placement, e);
            }
        });
    }

    protected static void attachPresentingActivity(bfgInterstitialActivity activity) {
        bfgInterstitialManager instance = sSharedInstance;
        // Only the first activity for a placement in progress is taken. A second activity, or one
        // arriving with nothing requested, is ignored.
        if (instance.mPresentingActivity != null || instance.mPresentingPlacement == null)
            return;

        // Suppress all reporting for armed placements (only one at a time is possible).
        bfgGameReporting.sharedInstance().setSuppressPlacement(true);

        // Paired with resumeApp in detachPresentingActivity; both run only for the attached
        // activity.
        bfgManager.pauseApp();

        instance.mPresentingActivity = activity;
        if (instance.mPresentingScenario != null) {
            activity.presentWithScenario(instance.mPresentingScenario);
        }
    }

    protected static void detachPresentingActivity(bfgInterstitialActivity activity) {
        bfgInterstitialManager instance = sSharedInstance;
        // Only the activity that was attached may clear state. Any other activity detaching leaves
        // the presentation alone.
        if (activity != instance.mPresentingActivity) {
            return;
        }

        instance.mPresentingActivity = null;
        instance.mPresentingPlacement = null;
        instance.mPresentingScenario = null;
        instance.mPresentingListener = null;
        bfgManager.resumeApp();
        bfgGameReporting.sharedInstance().setSuppressPlacement(false);
    }

    /**
     * A new game token cancels the current show, since scenarios were requested with the old
     * token.
     */
    public void handleTokenChangeNotification(NSNotification notification) {
        if (mPresentingPlacement != null)
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        clearPresenting();
        notifyDismissed(null);
    }

    public static interface PlacementListener {
        void onShown(String placement, String scenarioId);
        void onClicked(String placement, String channelSourceId);
        void onDismissed(String placement, String channelSourceId);
        void onError(String placement, Exception e);
    }

    private static interface InternalCacheListener {
        boolean onScenarioFetched();
        void onCompletion(bfgInterstitialScenarioParam params);
        void onError(Exception e);
    }

    public static interface CacheListener {
        void onCompletion(String placement, String scenarioId);
        void onError(String placement, Exception e);
    }

    /**
     * deferOnSuppression is true only from logPlacement, so placements the app shows directly are
     * never queued for later.
     */
    private void showPlacement(final String placement, final boolean deferOnSuppression, final PlacementListener listener) {
        // Checked before any state is taken, so an offline call leaves no placement marked as
        // presenting.
        if (bfgConnectivity.connectivityForInternetConnection() == 0) {
            bfgLog.e(TAG, "Attempted to show placement while offline. Ignoring " + placement);
            if (listener != null)
                listener.onError(placement, new Exception("No connection"));
            return;
        }

        // Only one placement can present at a time; a second request fails at once instead of
        // queuing.
        if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placement + " while " + mPresentingPlacement + " is showing");
            if (listener != null)
                listener.onError(placement, new Exception("Already showing " + mPresentingPlacement));
            return;
        }

        mPresentingPlacement = placement;
        mPresentingListener = listener;

        // Captured before any async work so later callbacks can tell whether this same show is
        // still the current one.
        final int showingId = mPresentingId;

        // The 5000 ms timer covers fetching the scenario and all of its images. When it fires, the
        // placement is cleared even if the download is still running.
        synchronized (mInterstitialManagerLock) {
            mShowExpirationTimer = new Timer();
            mShowExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mInterstitialManagerLock) {
                        mShowExpirationTimer = null;
                        clearPresenting();
                        // Formats as "Interstitial timed out after 5s" (5000 ms → 5 s).
                        String msg = String.format(Locale.US, "Interstitial timed out after %ss", TimeUnit.MILLISECONDS.toSeconds(SHOW_TIMEOUT_MS));
                        Exception e = new Exception(msg);
                        if (listener != null)
                            listener.onError(placement, e);
                    }
                }
            }, SHOW_TIMEOUT_MS);

            cachePlacement(placement, new InternalCacheListener() {
                @Override
                public boolean onScenarioFetched() {
                    synchronized (mInterstitialManagerLock) {
                        // Returning false here also keeps a cancelled show from downloading its
                        // images.
                        if (!isShowingInSync(showingId, placement, listener)) return false;
                        // Suppression is checked after the fetch, not before, so a suppression
                        // that starts during the request still blocks the show.
                        if (bfgPlacementsInternal.placementsAreSuppressed()) {
                            bfgLog.debug(TAG, "Placements suppressed, not showing " + placement);
                            if (deferOnSuppression) {
                                bfgPlacementsInternal.deferPlacement(placement, sSharedInstance);
                            }
                            if (mPresentingListener != null)
                                mPresentingListener.onError(placement, new Exception("Placements suppressed"));
                            clearPresenting();
                            return false;
                        }

                        // Show the activity before the images are cached, unless the show timer has already fired.
                        if (mShowExpirationTimer != null)
                            bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);

                        return true;
                    }
                }

                @Override
                public void onCompletion(bfgInterstitialScenarioParam params) {
                    synchronized (mInterstitialManagerLock) {
                        // The timer is cancelled before the sync check, so a fetch that finishes
                        // after a cancel still leaves no timeout pending.
                        if (mShowExpirationTimer != null) {
                            mShowExpirationTimer.cancel();
                            mShowExpirationTimer = null;
                        }
                        if (!isShowingInSync(showingId, placement, listener)) return;

                        // Stored so that attachPresentingActivity can still present it if the
                        // activity attaches after the images finish.
                        mPresentingScenario = params;
                        if (mPresentingActivity != null) {
                            mPresentingActivity.presentWithScenario(params);

                        }
                        if (mPresentingListener != null)
                            mPresentingListener.onShown(mPresentingPlacement, params.id);
                    }
                }
                @Override
                public void onError(Exception e) {
                    synchronized (mInterstitialManagerLock) {
                        // After a cancel, the error is replaced by "Placement cancelled" from
                        // isShowingInSync, and state is not cleared a second time.
                        if (!isShowingInSync(showingId, placement, listener)) return;

                        clearPresenting();
                        if (listener != null)
                            listener.onError(placement, e);
                    }
                }
            });
        }
    }

    /**
     * Must be called under mInterstitialManagerLock along with the state it guards. The lock is
     * reentrant, so nesting inside the callbacks is allowed.
     */
    private boolean isShowingInSync(int showingId, String placement, PlacementListener listener) {
        synchronized (mInterstitialManagerLock) {
            // A mismatch means clearPresenting ran after this show began (timeout, token refresh,
            // dismissal or an error). This check also reports the cancellation to the listener
            // that was captured, so callers need not do it.
            if (showingId != mPresentingId) {
                if (listener != null)
                    listener.onError(placement, new Exception("Placement cancelled"));
                return false;
            }
            return true;
        }
    }

    private void clearPresenting() {
        synchronized (mInterstitialManagerLock) {
            // Does nothing when nothing is presenting, so repeated calls do not bump the
            // generation or end a presentation twice.
            if (mPresentingPlacement == null) {
                return;
            }
            // Bumping this generation counter is what cancels a show in flight. Every callback of
            // showPlacement captured the old value, so isShowingInSync fails for them from here
            // on. Their results are dropped and their listener gets "Placement cancelled".
            mPresentingId++;

            if (mShowExpirationTimer != null) {
                mShowExpirationTimer.cancel();
                mShowExpirationTimer = null;
            }
            // With an activity attached, the presenting fields stay set here;
            // detachPresentingActivity clears them and resumes the app when that activity
            // detaches.
            if (mPresentingActivity != null) {
                mPresentingActivity.endPresentation();
            }
            else {
                mPresentingPlacement = null;
                mPresentingScenario = null;
                mPresentingListener = null;
            }
        }
    }

    /**
     * Waits for the game token and then for the Rave id before asking the server. Placements that
     * bfgActivePlacements rejects never reach the network.
     */
    private void cachePlacement(final String placement, final InternalCacheListener listener) {
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(final String gameToken) {
                bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
                    @Override
                    public void onComplete(String raveId) {
                        if (bfgActivePlacements.shouldLoadPlacement(placement)) {
                            loadPlacementFromServer(placement, listener, raveId, gameToken);
                        } else {
                            skipPlacement(listener);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // A token failure goes to the listener directly; no Rave lookup or request is
                // made.
                raiseErrorEvent(listener, e);
            }
        });
    }

    /**
     * Fetches one scenario, localizes it with the response's "language" field, validates it and
     * then downloads its images. The listener gets exactly one of onError or the fetch/completion
     * calls.
     */
    private void loadPlacementFromServer(final String placement, final InternalCacheListener listener, final String raveId, final String gameToken) {
        synchronized (mInterstitialManagerLock) {
            String url = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL);
            // Query layout:
            // <service>?user=<raveId>:raveid&gametoken=<token>&placement=<name>&timezone=<zone
            // id>. The base URL can be overridden by the bfg_interstitial_service setting.
            url = String.format(Locale.US, "%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s", url, raveId, gameToken, placement, TimeZone.getDefault().getID());

            Request request = new MockableJsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            synchronized (mInterstitialManagerLock) {
                                if (response != null) {
                                    try {
                                        // A response without "language" throws here and is
                                        // reported as an error before any parsing.
                                        String defaultLanguage = response.getString("language");
                                        flattenJSON(response, defaultLanguage);
                                    } catch (JSONException e) {
                                        if (listener != null)
                                            listener.onError(e);
                                        logErrorWithException(placement, e);
                                        return;
                                    }
                                    Gson gson = new Gson();
                                    bfgInterstitialScenarioParam scenario = gson.fromJson(response.toString(), bfgInterstitialScenarioParam.class);

                                    if (!scenario.jsonIsValid()) {
                                        Exception e = new Exception("Scenario failed to conform to requirements");

                                        if (listener != null)
                                            listener.onError(e);
                                        logErrorWithException(placement, e);
                                    } else if (repushShouldBeIgnored(scenario)) {
                                        if (listener != null) {
                                            Exception e = new Exception("Ignoring Reprompt for Push Notifications interstitial because notifications are already enabled");
                                            listener.onError(e);
                                        }
                                    } else {
                                        // A false result stops the flow before any image is
                                        // downloaded. The show path returns false when cancelled
                                        // or suppressed, and the public cachePlacement always
                                        // returns true.
                                        if ((listener != null) && !listener.onScenarioFetched()) return;
                                        downloadAllGraphicAssets(scenario, listener, placement);
                                    }
                                } else {
                                    bfgLog.debug(TAG, "Scenario response was null or invalid. Placement [" + placement + "] not shown");
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            raiseErrorEvent(listener, error);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            String creds = String.format("%s:%s", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };

            // 5000 ms socket timeout, zero retries, no backoff, so one slow request cannot outlast
            // the show timer.
            request.setRetryPolicy(new DefaultRetryPolicy(SHOW_TIMEOUT_MS, 0, 0));
            // Scenarios are always fetched fresh; only the images go through the disk cache.
            request.setShouldCache(false);

            mRequestQueue.add(request);
        }
    }
    private void raiseErrorEvent(InternalCacheListener listener, Exception exception) {
        if (listener != null)
            listener.onError(exception);
    }

    private void skipPlacement(InternalCacheListener listener) {
        // Turns a skipped placement into a VolleyError carrying status 404, so listeners see it
        // the same way as a missing placement on the server.
        VolleyError returned = new VolleyError(new NetworkResponse(404, null, null, false, 0));
        raiseErrorEvent(listener, returned);
    }

    private boolean repushShouldBeIgnored(bfgInterstitialScenarioParam scenario) {
        // The first REPUSH transition decides: the scenario is skipped when notifications are
        // already on. Scenarios without one are never skipped here.
        for (bfgInterstitialTransitionParam transition : scenario.transitions) {
            if (transition.type.equalsIgnoreCase("REPUSH"))
                return bfgPushManager.areNotificationsEnabled();
        }
        return false;
    }
    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener listener, final String placement) {
        Collection<String> allAssets = scenario.allAssets();
        final Map<String, ImageRequest> loadRequests = new HashMap<>();

        for (String url : allAssets) {
            // Images already held by the scenario are not requested again.
            if (scenario.getImage(url) == null) {
                final String assetUrl = url;
                final ImageRequest imageRequest = new ImageRequest(assetUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                synchronized (mInterstitialManagerLock) {
                                    scenario.cacheImage(assetUrl, response);
                                    loadRequests.remove(assetUrl);
                                    if (loadRequests.size() == 0 && listener != null)
                                        listener.onCompletion(scenario);
                                }
                            }
                        },
                        0,
                        0,
                        Bitmap.Config.ARGB_8888,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                synchronized (mInterstitialManagerLock) {
                                    // An empty map means an earlier error already cancelled the
                                    // rest and reported. Later errors from cancelled requests are
                                    // ignored, so onError fires at most once per scenario.
                                    if (loadRequests.size() == 0) return;
                                    loadRequests.remove(assetUrl);
                                    // Cancels the remaining downloads, since one missing image
                                    // fails the whole scenario.
                                    for (Map.Entry<String, ImageRequest> request : loadRequests.entrySet()) {
                                        request.getValue().cancel();
                                    }
                                    loadRequests.clear();

                                    if (listener != null)
                                        listener.onError(error);
                                    logErrorWithException(placement, error);
                                }
                            }
                        }
                ) {
                    @Override
                    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                        // If no cache headers are set, default to 3 days;
                        // if they are set, then honor that setting
                        if (response.headers.get(CACHE_CONTROL_HEADER) == null)
                            response.headers.put(CACHE_CONTROL_HEADER, "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S);
                        // The header is added before super parses the response, so the cache entry
                        // Volley builds uses max-age=259200 (3 × 86400 s) when the server sent
                        // none.
                        return super.parseNetworkResponse(response);
                    }
                };
                // 30000 ms per image with no retries. This can outlast the 5000 ms show timer,
                // which then ends the show independently.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0));
                loadRequests.put(assetUrl, imageRequest);
            }
        }
        if (loadRequests.isEmpty()) {
            if (listener != null)
                listener.onCompletion(scenario);
            return;
        }
        // Requests are queued only after every one is in loadRequests. A fast response cannot
        // empty the map early and fire onCompletion before the other images are listed.
        for (ImageRequest request : loadRequests.values())
            mRequestQueue.add(request);
    }

    private static void logErrorWithException(String placement, Exception e) {
        if (e == null) {
            logErrorWithMessage(placement, "");
            return;
        }

        String message = e.getMessage();
        // Some exceptions carry no message, so their toString is logged instead.
        if (message == null) {
            message = e.toString();
        }
        logErrorWithMessage(placement, message);
    }

    private static void logErrorWithMessage(String placement, String message) {
        bfgLog.e(TAG, String.format(Locale.US, "Error for %s: %s", placement, message));
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("channelSource", "BFinterstitials");
        params.put("placementName", placement);
        params.put("message", message == null ? "" : message);
        // A constant 5 is sent with every error, matching SHOW_TIMEOUT_MS in seconds, whatever the
        // cause.
        params.put("timeOutSeconds", 5);
        bfgReporting.sharedInstance().logGenericError("interstitialError", params);
    }
    private void handleTracking(bfgInterstitialTrackingParams params) {
        if (null == params) {
            return;
        }
        // Any nonzero clicked value records this event as the last click and raises onClicked for
        // the presenting placement.
        if ((params.clicked != 0)) {
            mLastClickedParam = params;
            if (mPresentingListener != null) {
                mPresentingListener.onClicked(mPresentingPlacement, params.channelSourceId);
            }
        }
        bfgReporting.sharedInstance().logTracking(params);
    }
    /**
     * Called when payload delivery has failed.
     * @param overlay The overlay that is attempting to receive the payload.
     */
    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity overlay) {
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }
    /**
     * Called when payload delivery is requested.
     * The payload is passed to any listeners of BFG_NOTIFICATION_PLACEMENT_PAYLOAD.
     * @param overlay The overlay that is attempting to deliver the payload.
     * @param payload The content of the payload.
     */
    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity overlay, String payload) {
        NSNotificationCenter notifier = NSNotificationCenter.defaultCenter();
        if (notifier != null && payload != null) {
            NSNotification notification = NSNotification.notificationWithName(
                "BFG_NOTIFICATION_PLACEMENT_PAYLOAD",
                payload);
            notifier.postNotification(notification, 0);
        }
    }
    /**
     * Logs tracking when shown.
     * @param overlay The overlay that has been shown.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didShowOverlay(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);
    }
    /**
     * Logs tracking and dismisses the presented placement.
     * @param overlay The overlay that has requested dismissal.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestDismissal(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);
        bfgInterstitialManager instance = sSharedInstance;
        if (instance.mPresentingListener != null)
            instance.mPresentingListener.onDismissed(instance.mPresentingPlacement, track != null ? track.channelSourceId : null);
        clearPresenting();
    }
    /**
     * Opens a referral link.
     * @param overlay The overlay that has click on referral link.
     * @param url The path for a web accessable link.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        if (!bfgTextUtils.isEmpty(url))
            bfgManager.sharedInstance().navigateToURL(url);
        else
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");

        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * Convenience function when user clicks button directly to openURL in webBrowser.
     * @param overlay The overlay that has click on internal link.
     * @param url The path for a web accessable link.
     * @param track Tracking parameters for the event.
     */

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        if (!bfgTextUtils.isEmpty(url))
            bfgManager.sharedInstance().showWebBrowser(url);
        else
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");

        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * Gets called when clicking on deeplink buttons.
     * @param overlay The overlay that has click on deeplink.
     * @param url Apps use URI (Uniform Resource Identifier) URLs known as deep links, to invoke a specific page on a specific app.
     * @param track Tracking parameters for the event.
    */
    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        if (!bfgTextUtils.isEmpty(url)) {
            // A deep link with no handling app is only logged; the presentation is still cleared
            // below.
            Intent openDeepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                overlay.startActivity(openDeepLink);
            } catch(ActivityNotFoundException ex) {
                bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + url);
            }

        } else
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");

        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * Open the [url] outside the app in a web browser; add identifying query parameters to the [url]
     * @param overlay The overlay that has click on external link.
     * @param url The path for a web accessable link.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        if (!bfgTextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String urlWithParams = uri.toString();
            // The Google advertising id is preferred. android_id is appended only when it is
            // absent, and nothing is appended when both are null.
            if (UDIDManager.googleAid() != null) {
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("google_aid", UDIDManager.googleAid());
                urlWithParams = builder.toString();
            } else if (bfgUtils.getUniqueIdentifier() != null) {
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier());
                urlWithParams = builder.toString();
            } else {
                bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
            }

            bfgManager.sharedInstance().navigateToURL(urlWithParams);
        } else
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");

        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * Convenience function when user clicks button directly to webBrowser.
     * @param overlay The overlay that has click on app store link.
     * @param url The path for a web accessable link.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        if (!bfgTextUtils.isEmpty(url))
            bfgManager.sharedInstance().navigateToURL(url);
        else
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");

        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * Opens a survey in the web browser with identifying query parameters.
     * @param overlay The overlay that has click on survey.
     * @param url The path for a web accessable link.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        if (!bfgTextUtils.isEmpty(url)) {
            String raveId = bfgRave.sharedInstance().currentRaveId();
            String udid = UDIDManager.bfgUDID();
            String sessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
            String androidId = bfgUtils.getUniqueIdentifier();
            String googleAdvertisingId = UDIDManager.googleAid();
            String amazonAdvertisingId = UDIDManager.amazonAid();

            // Get googleAdvertisingId or amazonAdvertisingId depending on whatever is available
            String adId = googleAdvertisingId;
            String adIdKey = "googleAdvertisingId";
            // Falls back to the Amazon id when the Google id is empty; the parameter name follows
            // whichever id is used.
            if (bfgTextUtils.isEmpty(adId)) {
                adId = amazonAdvertisingId;
                adIdKey = "amazonAdvertisingId";
            }

            // appendQueryParameter encodes each value, so ids with reserved characters stay
            // intact.
            Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("raveID", raveId)
                .appendQueryParameter("BFGUDID", udid)
                .appendQueryParameter("sessionID", sessionId)
                .appendQueryParameter("androidId", androidId)
                .appendQueryParameter(adIdKey, adId)
                .build();

            bfgManager.sharedInstance().showWebBrowser(uri.toString());
        } else
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * If allowed, actually kick off transaction for what user wants to buy.
     * @param overlay The overlay that has click on purchase request.
     * @param productId The product to purchase.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestPurchase(bfgInterstitialActivity overlay, String productId, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);
        if (!bfgTextUtils.isEmpty(productId)) {
            // canStartPurchase gates beginPurchase; a refused product is logged and the placement
            // still closes.
            if (bfgPurchase.sharedInstance().canStartPurchase(productId))
                bfgPurchase.sharedInstance().beginPurchase(productId);
            else
                bfgLog.e(TAG, "Unable to start purchase for " + productId);
        } else
            bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server.");

        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);
    }
    /**
     * Dismisses the placement and opens the app's notification settings.
     * @param overlay The overlay that has click on Did repush request.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didRequestRepush(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);

        // The presentation is cleared before the settings screen opens, so the interstitial does
        // not stay armed behind it.
        clearPresenting();
        notifyDismissed(track != null ? track.channelSourceId : null);

        Intent appNotificationSettings = new Intent();
        Activity parentViewController = bfgManager.getParentViewController();
        if (parentViewController == null) {
            bfgLog.w(TAG, "Unable to get parent activity - launching settings from interstitial activity");
            // The interstitial activity is used as a fallback so settings can still open when no
            // parent activity is known.
            parentViewController = overlay;
        }
        String packageName = parentViewController.getPackageName();
        // Both extra key forms are set because different Android versions read different keys for
        // the app package and uid.
        appNotificationSettings.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        appNotificationSettings.putExtra("android.provider.extra.APP_PACKAGE", packageName);
        appNotificationSettings.putExtra("app_package", packageName);
        appNotificationSettings.putExtra("app_uid", overlay.getApplicationInfo().uid);
        parentViewController.startActivity(appNotificationSettings);
    }
    /**
     * Logs tracking for a triggered overlay.
     * @param overlay The overlay that has click a didTriggerOverlay request.
     * @param track Tracking parameters for the event.
     */
    @Override
    public void didTriggerOverlay(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track) {
        //Logging generically done for all scenarios in willPerformTransition(), this is only for logging specific events exclusive to this type of scenario
        handleTracking(track);
    }
    /**
     * Calls for service to perform scenario's transitions.
     * @param activity The overlay that wants to preform a scenario.
     * @param transition Parameters for what scenario to preform. (cannot be null)
     */
    @Override
    public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition) {
        Intent intent = new Intent(activity, TransitionDispatchService.class);
        // The transition id travels as the intent data URI; TransitionDispatchService reads it
        // back with getData().toString().
        intent.setData(Uri.parse(transition.id));
        IntentUtils.startService(activity, intent);
    }
    /**
     * Shows the placement, or hands it to the debug UI in debug mode.
     * @param placement Placement shown.
     */
    @Override
    public void logPlacement(String placement) {
        // Debug mode hands the placement to the debug UI. While a Rave modal is up, the placement
        // is dropped, not deferred.
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placement);
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
        } else {
            sSharedInstance.showPlacement(placement, true, null);
        }
    }
    /**
     * @return Whether an interstitial is currently being presented.
     */
    @Override
    public boolean isPresenting() {
        return (mPresentingPlacement != null);
    }
    /**
     * @return Whether the interstitials system is enabled.
     */
    @Override
    public boolean isEnabled() {
        // Enabled means a game service id is present; initialize only logs its absence and still
        // sets up the manager.
        return !bfgTextUtils.isEmpty(bfgGameTokenManager.getGameServiceId());
    }
    @Override
    public void onPause() {
    }
    @Override
    public void onResume(Activity activity) { }
    /**
     * Helper function to move any nested JSON fields of the specified local to the top level.
     * @param parent The JSON object to flatten.
     * @param locale The language key whose values are moved up.
     */
    private static void flattenJSON(JSONObject parent, String locale) {
        // The first pass replaces every object that has the language key with that key's value.
        // Example: with locale "en", "title": {"en": "Hi", "fr": "Salut"} becomes "title": "Hi".
        // Only values of keys already present are overwritten, so the key iterator stays usable.
        Iterator<String> flattenBFGMessageFromJSON = parent.keys();
        while (flattenBFGMessageFromJSON.hasNext()) {
            String key = flattenBFGMessageFromJSON.next();
            try {
                JSONObject obj = (parent.get(key) instanceof JSONObject ? (JSONObject) parent.get(key) : null);
                if (obj != null && obj.has(locale) && obj.get(locale) != null) {
                    parent.put(key, obj.get(locale));
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
        // The second pass recurses only into objects held in arrays. An object directly under a
        // key that lacks the language key is left as it is.
        flattenBFGMessageFromJSON = parent.keys();
        while (flattenBFGMessageFromJSON.hasNext()) {
            String key = flattenBFGMessageFromJSON.next();
            try {
                JSONArray arr = (parent.get(key) instanceof JSONArray ? (JSONArray) parent.get(key) : null);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = (arr.get(i) instanceof JSONObject ? (JSONObject) arr.get(i) : null);
                        if (obj != null) {
                            flattenJSON(obj, locale);
                        }
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
    }
    /**
     * Notifies the presenting listener that the placement was dismissed.
     * @param placement The channel source id passed to the listener.
     */
    private void notifyDismissed(String placement) {
        bfgInterstitialManager instance = sSharedInstance;
        if (instance.mPresentingListener != null)
            instance.mPresentingListener.onDismissed(instance.mPresentingPlacement, placement);
    }

    /**
     * Sends scenario transitions to the backend.
     */
    public static class TransitionDispatchService extends IntentService {
        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // onHandleIntent runs on the IntentService worker thread, so blocking on the future
            // below does not stall the UI. The response is discarded and failures are only logged.
            if (intent.getData() == null) {
                bfgLog.e(TAG, "Null data in intent provided to transition service.");
                return;
            }

            String transitionId = intent.getData().toString();

            // Only an already cached token is used; without one the transition is dropped instead
            // of waiting for a refresh.
            String gameToken = bfgGameTokenManager.getCachedToken();
            if (gameToken == null) {
                bfgLog.e(TAG, "Cannot transition properly due to invalid game token.");
                return;
            }
            Uri service = Uri.parse(bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL));
            String url = service.getScheme() + "://" + service.getEncodedAuthority() + "/scenario/v1/transitions/%s?user=%s:raveid&gametoken=%s&timezone=%s";
            url = String.format(Locale.US, url, transitionId, bfgRave.sharedInstance().currentRaveId(), gameToken, TimeZone.getDefault().getID());

            RequestFuture<String> future = RequestFuture.newFuture();
            MockableStringRequest request = new MockableStringRequest(Request.Method.POST, url, future, future) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String creds = String.format("%s:%s", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // The Volley timeout and the future wait are both 4500 ms, so the wait ends about when
            // the request gives up.
            request.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0));
            request.setShouldCache(false);

            // Requires initialize() to have set mRequestQueue; the service uses sSharedInstance
            // directly instead of getInstance().
            sSharedInstance.mRequestQueue.add(request);

            try {
                String event = future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                bfgLog.e(TAG, "Dispatch for transition " + transitionId + " interrupted");
            } catch (ExecutionException e) {
                bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId);
            } catch (TimeoutException e) {
                bfgLog.e(TAG, "Dispatch of transition " + transitionId + " timed out");
            }
        }
    }
}
