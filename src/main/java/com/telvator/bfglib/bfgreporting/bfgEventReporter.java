/*
 * Lazily created singleton that posts reportable events through the shared Volley queue.
 * reportEvent queues key events, and every event while deferred, then sends at once unless
 * deferred. On success the event leaves the queue. On failure only non-key events leave it. Both
 * outcomes post a notification. When connectivity returns, the queue manager resends saved events.
 */
package com.telvator.bfglib.bfgreporting;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;

/**
 * Posts events to the reporting server. Key events are kept in the persistent queue until the
 * server takes them; while a user id is required and not yet known, every event waits there.
 */
public class bfgEventReporter {
    private static final String TAG = "bfgEventReporter";
    private static bfgEventReporter sInstance;

    private bfgEventReporter() {
        // Registering in the private constructor means the single instance listens from its
        // creation on.
        NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
    }

    public static synchronized bfgEventReporter sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgEventReporter();
        }
        return sInstance;
    }

    public boolean eventsNotBeingDeferred() {
        // Events are sent when a user id exists (uid non-zero) or the config does not require one;
        // otherwise they are deferred.
        return bfgUtils.uid() != 0 || !Config.Companion.getInstance().getCoreConfig().getUserIdRequiredForEventLogging();
    }

    public void reportEvent(bfgReportableEvent event) {
        boolean send = eventsNotBeingDeferred();
        // Three cases follow. A key event while not deferred is queued and sent. A plain event
        // while not deferred is only sent. Any event while deferred is only queued.
        if (event.isKPI() || !send) {
            bfgMTSEventQueueManager.sharedInstance().addEventToQueue(event);
        }
        if (send) {
            sendEvent(event);
        }
    }

    public void sendEvent(final bfgReportableEvent event) {
        // Offline, nothing more happens here. Queued events wait for onConnectivityChanged, while
        // a plain event that was not queued is not sent later.
        if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
            bfgLog.debug(TAG, "Deferring " + event.getParams().eventType + " event until network connectivity achieved");
            return;
        }

        // The flag stays set while the request is outstanding and is cleared in both listeners.
        event.setInFlight(true);
        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, event.getServerPath(), event.toJsonString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                event.setInFlight(false);
                bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION, event), 0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                event.setInFlight(false);
                bfgLog.e(TAG, "Unable to report " + event.getParams().eventType + " event: " + error);
                // A failed key event stays queued, so the next sendSavedEvents tries it again.
                if (!event.isKPI()) {
                    bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                }
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, event), 0);
            }
        });
        bfgVolley.getInstance().addToRequestQueue(request);
    }

    public void onConnectivityChanged(NSNotification notification) {
        if (bfgManager.sharedInstance().checkForInternetConnection(false)) {
            bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
        }
    }
}
