/*
 * Queues consent reports, each a policy id plus an action, saves the queue as JSON in bfgSettings
 * and POSTs each report through Volley. initialize creates the instance, then on a background
 * thread restores the saved queue, opens the Gateway and sends pending events; getInstance blocks
 * until that finishes. Any successful response or an HTTP 400 removes the event from the queue.
 * Other errors clear its in-flight flag, so it is resent on the next report or when the
 * connectivity notification arrives while online. LOCK guards mEventQueue across callers and
 * response callbacks.
 */
package com.telvator.bfglib.bfgreporting;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class gdprReporting {
	
	private static final String TAG = "gdprReporting";
	/**
	 * Guards mEventQueue and its saving. The Volley callbacks take it too, through
	 * removeQueuedEvent.
	 */
	private static final Object LOCK = new Object();
	private static gdprReporting sInstance;
	private static final Gateway sGateway = new Gateway(TAG);

	private ArrayList<gdprReportingData> mEventQueue = new ArrayList<gdprReportingData>();

	private gdprReporting() {
		// The observer is registered with the method name as a string, so this string and
		// onConnectivityChanged must stay in step.
		NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
	}

	public static void initialize() {
		bfgLog.debug(TAG, "STARTUP: initialize called");
		sInstance = new gdprReporting();
		bfgUtils.runTaskOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// restoreQueue replaces the whole list, so it runs before the Gateway opens.
				// Otherwise an event queued through getInstance could be overwritten by the
				// restored list.
				sInstance.restoreQueue();
				sGateway.open();
				sInstance.sendPendingEvents();
			}
		});
		bfgLog.debug(TAG, "STARTUP: initialize completed");
	}

	public static gdprReporting getInstance() {
		sGateway.waitUntilOpen();
		return sInstance;
	}
	
	public void reportEvent(String policyId, String action) {
		// A null policyId is rejected. action is not checked.
		if (bfgAssert.nullParameter(policyId, "policyId")) {
			return;
		}
		queueAndSendEvent(new gdprReportingData(policyId, action));
	}
	
	private void sendPendingEvents() {
		bfgLog.debug(TAG, "Sending pending events");
		synchronized (LOCK) {
			// Skips in-flight events so none is posted twice. sendEventData only changes flags, so
			// iterating under the lock stays valid.
			for (gdprReportingData event : mEventQueue) {
				if (!event.isInFlight()) {
					sendEventData(event);
				}
			}
		}
	}

	private void queueAndSendEvent(gdprReportingData event) {
		synchronized (LOCK) {
			// Saved as soon as it is queued, so the event survives a restart that happens before
			// it is sent.
			mEventQueue.add(event);
			saveQueue();
		}
		// Called outside the lock block because sendPendingEvents takes LOCK itself.
		sendPendingEvents();
	}

	private void removeQueuedEvent(gdprReportingData event) {
		String eventId = event.clientEventId;
		synchronized (LOCK) {
			Iterator<gdprReportingData> it = mEventQueue.iterator();
			while (it.hasNext()) {
				gdprReportingData data = it.next();
				// Matches ids ignoring case and removes only the first match, then saves again.
				// Queued events with an empty id never match.
				if (!bfgTextUtils.isEmpty(data.clientEventId) && data.clientEventId.equalsIgnoreCase(eventId)) {
					it.remove();
					saveQueue();
					return;
				}
			}
		}
	}

	private void saveQueue() {
		Gson gson = new GsonBuilder().create();
		bfgSettings.set("gdprEventQueue", gson.toJson(mEventQueue));
	}

	private void restoreQueue() {
		String json = bfgSettings.getString("gdprEventQueue", "");
		Gson gson = new GsonBuilder().create();
		Type listType = new TypeToken<ArrayList<gdprReportingData>>() {}.getType();

		synchronized (LOCK) {
			// With no stored JSON, Gson returns null and the check below starts an empty list.
			mEventQueue = gson.fromJson(json, listType);
			if (mEventQueue == null) {
				bfgLog.debug(TAG, "No stored GDPR events");
				mEventQueue = new ArrayList<gdprReportingData>();
			}
		}
	}

	private void sendEventData(final gdprReportingData event) {
		
		// Only logs. The event is still sent again.
		if (event.isInFlight()) {
			bfgLog.w(TAG, String.format(Locale.US, "BUG: Attempting to send event that is already in flight %s", eventToString(event)));
		}

		// When offline, returns without marking the event in flight, so the next sendPendingEvents
		// picks it up again.
		if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
			bfgLog.debug(TAG, String.format(Locale.US, "Deferring event %s until network connectivity achieved", eventToString(event)));
			return;
		}

		bfgLog.debug(TAG, String.format(Locale.US, "Sending event %s", eventToString(event)));
		
		String requestUrl = bfgUtils.replaceURLKeywords("gdpr_serverdomain", "https://policy.sdkvendor.example", "VAR_SERVER/consent-reporting/mobile/v1/VAR_BUNDLE_ID", null);

		bfgPostRequest stringRequest = new bfgPostRequest(Request.Method.POST, requestUrl, event.toJsonString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String result;
				try {
					// An empty body is treated as {"result":"ok"}.
					if (bfgTextUtils.isEmpty(response)) {
						response = "{\"result\":\"ok\"}";
					}
					JSONObject jsonResponse = new JSONObject(response);
					// A body that is not JSON, or that lacks a string "result", throws. The
					// exception text then becomes the result and takes the unexpected-result
					// branch.
					result = (String)jsonResponse.get("result");
				} catch (Exception e) {
					bfgLog.e(TAG, "Exception getting JSON from response: " + e);
					result = "Exception: " + e.getMessage();
				}
				
				// Always remove the event, even if the response isn't "ok".
				removeQueuedEvent(event);
				// The result text only chooses the log message; the event was already removed
				// above.
				if (result.equalsIgnoreCase("ok")) {
					bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully", eventToString(event)));
				} else if (result.equalsIgnoreCase("failed")) {
					bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully, but response indicates failure", eventToString(event)));
				} else {
					bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully, but with unexpected result '%s'", eventToString(event), result));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only HTTP 400 discards the event. Every other error, including a missing
				// response, keeps the event queued and clears its in-flight flag.
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
					bfgLog.e(TAG, String.format(Locale.US, "onErrorResponse: Client error %d (e.g. Bad request, invalid payload) for event %s with JSON '%s'. Discarding event.", error.networkResponse.statusCode, eventToString(event), event.toJsonString()));
					removeQueuedEvent(event);
				} else {
					bfgLog.e(TAG, String.format(Locale.US, "onErrorResponse: Unexpected error: '%s' for event %s. Will be retried in the future.", error.networkResponse != null ? error.networkResponse.statusCode : error.toString(), eventToString(event)));
					event.setInFlight(false);
				}
			}
		});

		stringRequest.setRetryPolicy(new DefaultRetryPolicy());
		bfgVolley.getInstance().addToRequestQueue(stringRequest);
		// Marked in flight after the request is queued. Volley delivers callbacks asynchronously,
		// so their flag changes and removals come after this.
		event.setInFlight(true);
	}

	private String eventToString(gdprReportingData event) {
		if (event != null) {
			return (String.format(Locale.US, "{action: %s, policyID: %s, eventID: %s}", event.action, event.policyId, event.clientEventId));
		} else {
			return ("{null event}");
		}
	}

	public void onConnectivityChanged(NSNotification notification) {
		// Pending events are retried only when a connection is present. Offline notifications are
		// ignored.
		if (bfgManager.sharedInstance().checkForInternetConnection(false)) {
			sendPendingEvents();
		}
	}
}
