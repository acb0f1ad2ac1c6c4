/*
 * Fetches the placement white list from a server on a repeating background schedule and hands it
 * to WhiteList. initialize() must run first: it creates the single-thread scheduler, the Volley
 * queue and the in-flight counter, and it subscribes to token, pause and resume notifications. A
 * token arriving or the app resuming starts a fixed-rate job, and its first run waits out the rest
 * of the interval since the last refresh. Each run sends one GET with the cached game token, and
 * at most one request is in flight at a time. The response is parsed into lowercase keys, stored
 * through WhiteList, and then announced by a notification.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public enum WhitelistManager {
	INSTANCE;

	public static void initialize() {
		final WhitelistManager m = INSTANCE;
		m.mScheduler = Executors.newScheduledThreadPool(1);
		m.mVolleyRequestQueue = Volley.newRequestQueue(bfgManager.getBaseContext());
		m.mNetworkRequestCount = new AtomicInteger(0);
		NSNotificationCenter.defaultCenter().addObserver(m, "gameTokenAvailable", "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION", null);
		NSNotificationCenter.defaultCenter().addObserver(m, "onPause", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(m, "onResume", "bfg_app_resume", null);
		// If a token was cached before the observer was registered, no notification would arrive,
		// so scheduling starts here.
		if (bfgGameTokenManager.getCachedToken() != null) {
			m.gameTokenAvailable(null);
		}
	}

	private static final long WHITE_LIST_UPDATE_INTERVAL_MINUTES = 5;
	private static final long MS_PER_MINUTE = 60 * 1000;

	public static final String BFG_NOTIFICATION_WHITELIST_UPDATED = "whiteListUpdatedNotification";

	private static final String DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL = "https://api.publisher.example/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements";
	private static final String SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL = "bfg_active_placements_service_url";

	private static final int NETWORK_TIMEOUT_MS = 30000;
	private static final int NETWORK_RETRY_CNT = 0;
	private static final String TAG = WhitelistManager.class.getSimpleName();

	private ScheduledExecutorService mScheduler;
	private ScheduledFuture<?> mScheduledJob = null;
	private final Runnable periodicWhiteListUpdate = new Runnable() {
		@Override
		public void run() {
			updateWhiteListFromServer();
		}
	};

	private void scheduleNextBackgroundUpdate(long initialDelayMilliseconds, long intervalMinutes) {
		// Cancelling first keeps only one periodic job alive. The period is 5 × 60000 = 300000 ms.
		cancelBackgroundTimer();
		mScheduledJob = mScheduler.scheduleAtFixedRate(periodicWhiteListUpdate, initialDelayMilliseconds, intervalMinutes * MS_PER_MINUTE, TimeUnit.MILLISECONDS);
	}

	private void cancelBackgroundTimer() {
		if (mScheduledJob != null) {
			// Passing false lets a run that has already started finish.
			mScheduledJob.cancel(false);
		}
	}

	private long delayBeforeNextUpdate() {
		// Example: if the last refresh was 120000 ms ago, the delay is 300000 − 120000 = 180000
		// ms. If it was 400000 ms ago, the result is −100000, which is clamped to 0.
		long delay = (WHITE_LIST_UPDATE_INTERVAL_MINUTES * MS_PER_MINUTE)
				- ((new Date().getTime() - WhiteList.getWhiteListUpdatedDtm()));
		return delay < 0 ? 0 : delay;
	}

	private void updateWhiteListFromServer() {
		// Grab the game token to be used for this request
		String gt = bfgGameTokenManager.getCachedToken();
		// With no token nothing is sent, and the fixed-rate job tries again on its next period.
		if (gt != null) {
			MockableStringRequest req = new MockableStringRequest(Request.Method.GET, activePlacementsUrl(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The counter is released before anything else, in both listeners, so the next
					// scheduled run can send.
					reportNetworkRequestComplete();
					// A null result from parsing only stamps the time, yet the updated
					// notification below is still posted.
					WhiteList.setWhiteList(processWhiteListJson(response));
					sendWhiteListUpdatedNotification();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					reportNetworkRequestComplete();
					if (error != null) {
						// A status of 0 is logged when the error carries no network response.
						bfgLog.d(TAG, String.format("Error when attempting to receive white list from server. Status=%d, Error='%s'", error.networkResponse != null ? error.networkResponse.statusCode : 0, error.getMessage()));
					} else {
						bfgLog.d(TAG, "Unidentified error when attempting to receive white list from server");
					}
				}
			}) {
				@Override
				public Map getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					// Basic authentication: base64 of "user:password"
					String cred = "Basic " + android.util.Base64.encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(), android.util.Base64.NO_WRAP);
					headers.put("Authorization", cred);
					return headers;
				}
			};
			// Allows a 30-second timeout, no retries and a zero backoff multiplier.
			req.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT_MS, NETWORK_RETRY_CNT, 0.0f));
			// Responses are not cached, so each run reaches the server.
			req.setShouldCache(false);
			queueNetworkRequestIfIdle(req);
		} else {
			bfgLog.d(TAG, "No game token available when attempting to receive white list from server. Will try again soon.");
		}
	}

	private String activePlacementsUrl() {
		String gt = bfgGameTokenManager.getCachedToken();
		// A URL template saved in settings overrides the default. The cached token replaces the
		// {GAME_TOKEN} placeholder.
		return bfgSettings.getString(SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL, DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL).replace("{GAME_TOKEN}", gt);
	}

	/**
	 * Returns null for null input, for JSON that Gson reads as null, or for a syntax error.
	 * Otherwise it returns lowercase copies with null entries dropped, so ["Main", null] becomes
	 * ["main"].
	 */
	List<String> processWhiteListJson(String jsonWhiteList) {
		List<String> whiteList = null;
		if (jsonWhiteList != null) {
			try {
				Type type = new TypeToken<List<String>>() {
				}.getType();
				List<String> placementList = new Gson().fromJson(jsonWhiteList, type);
				if (placementList != null) {
					whiteList = new ArrayList<String>();
					for (String placement : placementList) {
						if (placement != null) {
							whiteList.add(placement.toLowerCase());
						} else {
							bfgLog.w(TAG, String.format("Null entry found in white list JSON: %s", jsonWhiteList));
						}
					}
				} else {
					bfgLog.w(TAG, "No list definition provided (not even an empty [] list)");
				}
			} catch (JsonSyntaxException e) {
				bfgLog.d(TAG, String.format("JSON syntax exception on '%s'", jsonWhiteList));
			}
		} else {
			bfgLog.debug(TAG, "Null white list received from server");
		}
		return whiteList;
	}

	private void queueNetworkRequestIfIdle(StringRequest request) {
		// A result of 1 means no request was in flight. Otherwise the increment is undone: with
		// one request pending the count goes from 1 to 2 and back to 1, and this request is
		// dropped.
		final int numReqInProgress = mNetworkRequestCount.incrementAndGet();
		if (numReqInProgress == 1) {
			mVolleyRequestQueue.add(request);
		} else {
			mNetworkRequestCount.decrementAndGet();
			bfgLog.debug(TAG, "Ignoring network request when one is already in flight");
		}
	}

	private void reportNetworkRequestComplete() {
		mNetworkRequestCount.decrementAndGet();
	}

	private AtomicInteger mNetworkRequestCount;
	private RequestQueue mVolleyRequestQueue;

	private void sendWhiteListUpdatedNotification() {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(WhitelistManager.BFG_NOTIFICATION_WHITELIST_UPDATED, null), 0);
	}

	public void gameTokenAvailable(NSNotification notification) {
		bfgGameTokenManager.getCachedToken();

		scheduleNextBackgroundUpdate(
				delayBeforeNextUpdate(),
				WHITE_LIST_UPDATE_INTERVAL_MINUTES);
	}

	public void onPause(NSNotification notification) {
		// The timer stops while the app is paused. A request already queued still completes.
		cancelBackgroundTimer();
	}

	public void onResume(NSNotification notification) {
		// Resuming uses the remaining delay, so refreshes never come closer together than the
		// interval just because the app paused and resumed.
		final long delay = delayBeforeNextUpdate();
		scheduleNextBackgroundUpdate(delay, WHITE_LIST_UPDATE_INTERVAL_MINUTES);
	}
}
