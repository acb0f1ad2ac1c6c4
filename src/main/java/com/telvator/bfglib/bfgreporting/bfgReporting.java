/*
 * Builds MTS reporting events and hands each one to bfgEventReporter: custom, bfgCustom, error,
 * marketing tracking, purchase error, install, session start and session end. Every logger fills a
 * bfgMTSWrapperParams with defaults, sets an eventType string and a data payload, and builds an
 * endpoint with urlForEndpoint. It then passes the result to sendEventImmediately, which may drop
 * throttled custom events. initialize creates the single shared instance, reads the MTS
 * environment from manifest metadata, and then opens a Gateway. Outside unit tests, sharedInstance
 * blocks on that Gateway, so callers wait until initialize has run. sendSessionStartEvent records
 * mSessionStartDate and starts a SessionEndEventRecovery watch, which sendSessionEnd later reads
 * and stops.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class bfgReporting {

    public static final int BFG_REPORTING_TRACKER_ID_ALL = 65535;
    public static final int BFG_REPORTING_TRACKER_ID_BIG_FISH = 4;
    public static final int BFG_REPORTING_TRACKER_ID_APPSFLYER = 8;
    public static final int BFG_REPORTING_TRACKER_ID_UNKNOWN = 0;

    public static final String REFERRER_URL_KEY = "referrerUrl";

    public static final String BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION = "reporting_event_succeeded";
    public static final String BFG_REPORTING_EVENT_FAILED_NOTIFICATION = "reporting_event_failed";

    /**
     * Manifest meta-data key read by initialize. Only the exact value of BFG_MTS_ENVIRONMENT_TEST
     * changes the environment away from prod.
     */
    protected static final String BFG_MTS_ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";

    public static final String BFG_SESSION_STARTED_TYPE_PUSH = "push_notification";
    public static final String BFG_SESSION_STARTED_TYPE_LOCAL = "local_notification";
    public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK = "deep_link";
    public static final String BFG_SESSION_STARTED_TYPE_RESUME = "resume";
    public static final String BFG_SESSION_STARTED_TYPE_LAUNCH = "launch";

    public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
    public static final String BFG_SESSION_END_EVENT_RATE = "rate";
    public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";
    public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";

    protected static final String BFG_MTS_ENVIRONMENT_PROD = "prod";
    private static final String BFG_MTS_ENVIRONMENT_TEST = "test";
    private static final String TAG = "bfgReporting";

    private static final String INSTALL_BEGIN_TIMESTAMP_KEY = "installationStartedTimestampUTC";
    private static final String REFERRER_CLICK_TIMESTAMP_KEY = "referrerClickTimestampUTC";

    private static final String ERROR_UNKNOWN = "unknown";
    private static final String ERROR_UNKNOWN_CLIENT_CONNECTION = "unknownClientConnection";
    private static final String ERROR_UNKNOWN_DISCONNECTED = "unknownDisconnected";
    private static final String ERROR_UNKNOWN_NOT_SUPPORTED = "unknownNotSupported";
    private static final String ERROR_UNKNOWN_DEVELOPER_ERROR = "unknownDeveloperError";
    private static final String ERROR_UNKNOWN_GOOGLE_ERROR = "unknownGoogleError";
    private static final String ERROR_UNKNOWN_REFERRER_DETAILS = "unknownReferrerDetails";

    /**
     * Set by initialize or, directly, by setInstance, and returned by sharedInstance.
     */
    private static bfgReporting sSharedInstance;
    /**
     * Stays closed until initialize finishes. sharedInstance waits on it except during unit tests.
     */
    private static final Gateway sGateway = new Gateway(TAG);
    private InstallReferrerClient mReferrerClient;

    private String mMtsEnvironment;

    /**
     * Held only in memory by this object, so it blocks repeat install events for the life of this
     * instance.
     */
    private boolean mHasReportedInstallEvent;
    /**
     * Set by sendSessionStartEvent. It is null until the first session start, and then
     * sendSessionEnd assumes a session one second long.
     */
    private Date mSessionStartDate;
    /**
     * Replaced at every session start and told to stop after a session end event is sent. It can
     * be null if no session has started.
     */
    private SessionEndEventRecovery sessionEndEventRecovery;

    protected bfgReporting() {
    }

    /**
     * Get the sharedInstance object of the bfgReporting class.
     *
     * @return returns the sharedInstance object of the class
     */
    public static bfgReporting sharedInstance() {
        // Unit tests skip the wait, so an instance injected through setInstance is returned
        // without initialize opening the Gateway.
        if (bfgUtils.unitTesting()) {
            return sSharedInstance;
        } else {
            sGateway.waitUntilOpen();
            return sSharedInstance;
        }
    }

    /**
     * Replaces the shared instance directly and bypasses both initialize and the opening of the
     * Gateway.
     */
    public static void setInstance(bfgReporting instance) {
        sSharedInstance = instance;
    }

    /**
     * This method initialises an instance of a group of bfgReporting functions.
     */
    public static synchronized void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // The method is synchronized and checks for null first, so concurrent or repeated calls
        // create at most one instance. Later calls only log a warning.
        if (sSharedInstance == null) {
            sSharedInstance = new bfgReporting();

            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            Context context = bfgManager.getBaseContext();

            // Defaults to prod before the lookup, so a missing context, a missing key or any other
            // value leaves the environment as prod.
            sSharedInstance.mMtsEnvironment = BFG_MTS_ENVIRONMENT_PROD;
            if (context != null) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    // ai.metaData can be null when the manifest declares no meta-data. The
                    // NullPointerException catch below covers that case and leaves the environment
                    // as prod.
                    if (bundle.containsKey(BFG_MTS_ENVIRONMENT_METADATA_KEY)) {
                        String mtsEnviron = bundle.getString(BFG_MTS_ENVIRONMENT_METADATA_KEY,
                                bfgReporting.BFG_MTS_ENVIRONMENT_PROD);
                        if (mtsEnviron.equals(BFG_MTS_ENVIRONMENT_TEST)) {
                            sSharedInstance.mMtsEnvironment = BFG_MTS_ENVIRONMENT_TEST;
                        }
                    }
                } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                }
            }

            // Opened only after the environment is set, so threads released from sharedInstance
            // see a fully set-up instance.
            sGateway.open();
            bfgLog.debug(TAG, "STARTUP: initialize completed");
        } else {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
        }
    }

    /**
     * Joins domain, serviceType, feature and app identifier with no separators, so callers supply
     * the slashes. For example, "/telemetry" and "/error/v1/" give the domain, then
     * "/telemetry/error/v1/", then the app id. An empty domain in the debugging config falls back
     * to the built-in domain.
     */
    public static String urlForEndpoint(String serviceType, String feature) {
        String server = Config.Companion.getInstance().getInternalSDKDebuggingConfig().getMtsServerDomain();
        return String.format(Locale.US, "%s%s%s%s", server.isEmpty() ? "https://mobile.sdkvendor.example" : server, serviceType, feature,
                bfgUtils.getAppIdentifier());
    }

    protected String getMTSEnvironment() {
        return mMtsEnvironment;
    }

    /**
     * Sends a custom event to MTS with the specified name.
     *
     * @param eventName The name of the event to report to MTS
     */
    public void logEvent(String eventName) {
        // Sends a plain custom event with null data, so it passes through the same throttling as
        // logCustomEvent.
        logCustomEvent(eventName, null);
    }

    /**
     * Sends a custom event to MTS with the specified name and data.
     *
     * @param eventName The name of the event to report to MTS
     * @param dataParams A Hashtable containing data to attach to the event.
     */
    public void logCustomEvent(String eventName, Hashtable<String, Object> dataParams) {
        // Queued on a sequential background thread, so custom events are built and sent off the
        // caller's thread in the order they were called.
        logCustomEventOnBackgroundThread(eventName, dataParams, false);
    }

    /**
     * Sends a bfgCustom event to MTS with the specified name and data.
     *
     * @param eventName The name of the event to report to MTS
     * @param dataParams A Hashtable containing data to attach to the event.
     */
    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> dataParams) {
        logCustomEventOnBackgroundThread(eventName, dataParams, true);
    }

    private void logCustomEventOnBackgroundThread(String eventName, Hashtable<String, Object> dataParams, boolean isBfgCustom) {
        bfgUtils.runTaskSequentiallyOnBackgroundThread(new LogCustomEventTask(eventName, dataParams, isBfgCustom));
    }

    /**
     * Only the "custom" type can be throttled in eventShouldBeThrottled; "bfgCustom" events are
     * always passed on. The data table is attached by reference, not copied here.
     */
    public bfgMTSWrapperParams buildCustomWrapperParams(String eventName, Hashtable<String, Object> dataParams, boolean isBfgCustom) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();

        wrapperParams.populateWithDefaultValues();
        if (isBfgCustom) {
            wrapperParams.eventType = "bfgCustom";
        } else {
            wrapperParams.eventType = "custom";
        }
        bfgCustomEventParams customParams = new bfgCustomEventParams();
        customParams.eventData = dataParams;
        customParams.eventName = eventName;

        wrapperParams.data = customParams;
        return wrapperParams;
    }

    /**
     * Measures the JSON length the event would have as a plain custom event with no server path.
     * Nothing is sent.
     */
    public int getCustomEventSize(String eventName, Hashtable<String, Object> dataParams) {
        bfgMTSWrapperParams wrapperParams = buildCustomWrapperParams(eventName, dataParams, false);
        bfgReportableEvent reportable = new bfgReportableEvent(wrapperParams, null, false);
        return reportable.toJsonString().length();
    }

    /**
     * The "error" type is never throttled. retainOnError is false, so this event does not request
     * retention.
     */
    public void logGenericError(String errorName, Hashtable<String, Object> errorData) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();

        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "error";
        bfgCustomEventParams errorParams = new bfgCustomEventParams();
        errorParams.eventData = errorData;
        errorParams.eventName = errorName;
        wrapperParams.data = errorParams;
        sendEventImmediately(wrapperParams, urlForEndpoint("/telemetry", "/error/v1/"), false);
    }

    /**
     * Sends an event to MTS with the provided data.
     *
     * @param params The parameters of the event.
     */
    public void logTracking(bfgStandardParams params) {
        // The caller's params become the payload as given, under the "mktTracking" type.
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();

        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "mktTracking";
        wrapperParams.data = params;

        sendEventImmediately(wrapperParams, urlForEndpoint("/msgtracking", "/mkt/v2/"), false);
    }

    /**
     * Logs a purchase error event.
     */
    public void logPurchaseError(
            int qgStatus, int responseCode, int responseStatus, String productId,
            String orderId) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();

        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "error";
        wrapperParams.data = new bfgPurchaseErrorParams(
                qgStatus, responseCode, responseStatus, productId, orderId);

        sendEventImmediately(wrapperParams, urlForEndpoint("/telemetry", "/error/v1/"), false);
    }

    /**
     * Sends the one-time install event.
     */
    public void logInstallEvent() {
        // With no referrer data, sendLogInstallEvent uses plain bfgStandardParams as the payload.
        sendLogInstallEvent(null, null, null);
    }

    public void sendSessionStartEvent() {
        // Each session start replaces the recovery object. sendSessionEnd stops only the one
        // current at that time.
        sessionEndEventRecovery = new SessionEndEventRecovery();

        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "sessionStart";

        bfgSessionStartParams sessionStartParams = new bfgSessionStartParams();

        // One captured instant feeds the formatted start time, the epoch stamp and the retention
        // day, so all three agree.
        mSessionStartDate = new Date();
        String sessionStartTime = bfgTimeManager.sharedInstance()
                .adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        long sessionStartStamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();
        sessionStartParams.retentionDay = bfgTimeManager.sharedInstance().getDaysSinceFirstLaunch(
                bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime());

        bfgManagerInternal manager = ((bfgManagerInternal)bfgManagerInternal.sharedInstance());
        sessionStartParams.sessionStartedType = manager.sessionStartType;
        sessionStartParams.sessionStartTime = sessionStartTime;
        // Converts milliseconds to whole seconds by integer division. For example, 5250 ms becomes
        // 5.
        sessionStartParams.sessionStartTimestamp = sessionStartStamp / DateUtils.SECOND_IN_MILLIS;

        // Channel fields are set only for a push start whose flag marks it as a BF push, or for a
        // deep-link start. Deep links use the stored referrer URL, with "UNKNOWN" as the fallback.
        // Other start types leave the channel fields unset.
        if(sessionStartParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_PUSH)) {
            if(bfgManagerInternal.isFromBFPush()) {
                sessionStartParams.channelSource = "BFpush";
                sessionStartParams.channelSourceId = manager.getPushId();
                // The BF push flag is cleared here so a later push-started session is not credited
                // to the same push.
                bfgManagerInternal.setFromBFPush(false);
            }
        } else if (sessionStartParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_DEEP_LINK)) {
            sessionStartParams.channelSource = "referral";
            sessionStartParams.channelSourceId = bfgSettings.getString(REFERRER_URL_KEY, "UNKNOWN");
        }

        // 0 means no connection
        if(bfgConnectivity.connectivityForInternetConnection() == 0) {
            sessionStartParams.online = 0;
        } else {
            sessionStartParams.online = 1;
        }

        // 1 means a wifi connection
        if(bfgConnectivity.connectivityForInternetConnection() == 1) {
            sessionStartParams.wifiConnection = 1;
        } else {
            sessionStartParams.wifiConnection = 0;
        }

        wrapperParams.data = sessionStartParams;
        // retainOnError is true for session start, which also exempts it from custom-event
        // throttling.
        sendEventImmediately(wrapperParams, urlForEndpoint("/reporting", "/sessionStart/v1/"), true);

        // Watch for a missing session end event so it can be recovered later
        String endEvent = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).sessionEndEvent;
        // The watch starts only after the start event is handed off. It uses the raw start time in
        // milliseconds, the manager's current end-event type and the stored session id.
        sessionEndEventRecovery.startWatchingForMissingSessionEnd(mSessionStartDate.getTime(), endEvent, getSessionId());
    }

    /**
     * Returns an empty string when no session id has been stored.
     */
    String getSessionId() {
        return bfgSettings.getString("session_id", "");
    }

    public void sendSessionEnd() {
        String endEvent = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).sessionEndEvent;
        // With no recorded start, the start time is set to one second before now, so the reported
        // duration is 1 second.
        long startTime = (mSessionStartDate != null) ?
                mSessionStartDate.getTime() : new Date().getTime() - 1000;
        sendSessionEnd(startTime, new Date().getTime(), endEvent, getSessionId());
    }

    /**
     * Takes explicit times and a session id instead of reading the live session, and stamps that
     * id directly onto the wrapper.
     */
    void sendSessionEnd(long startTime, long endTime, String endType, String sessionId) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "sessionEnd";
        wrapperParams.sessionId = sessionId;

        bfgSessionEndParams sessionEndParams = new bfgSessionEndParams();

        // The millisecond difference is divided as integers before rounding. For example, start
        // 1000 and end 91700 give 90700 / 1000 = 90 seconds. An end before the start gives 0.
        long sessionLength = Math.round(Math.max(0.0, (endTime - startTime)/1000L));
        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Session ended with length of %d seconds", sessionLength));

        // Add the session length to the total play time for all sessions.
        long totalPlayTime = sessionLength + bfgSettings.getLong("game_playtime", 0);
        bfgSettings.set("game_playtime", totalPlayTime);

        String sessionEndTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(
                endTime, "yyyy-MM-dd'T'HH:mm:ssZZZ");
        String sessionStartTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(
                startTime, "yyyy-MM-dd'T'HH:mm:ssZZZ");

        long sessionEndStamp = bfgTimeManager.sharedInstance().adjustedDate(endTime).getTime();
        long sessionStartStamp = bfgTimeManager.sharedInstance().adjustedDate(startTime).getTime();

        sessionEndParams.playTime = totalPlayTime;
        sessionEndParams.sessionEndedType = endType;
        sessionEndParams.sessionEndTime = sessionEndTime;
        sessionEndParams.sessionEndTimestamp = sessionEndStamp / DateUtils.SECOND_IN_MILLIS;
        sessionEndParams.sessionStartTime = sessionStartTime;
        sessionEndParams.sessionStartTimestamp = sessionStartStamp / DateUtils.SECOND_IN_MILLIS;
        sessionEndParams.sessionDuration = sessionLength;

        wrapperParams.data = sessionEndParams;

        // If Rave is initialized and the volatile Rave id differs from the current one,
        // send the volatile Rave id in this session end event
        if (bfgRave.sharedInstance().isRaveInitialized() && bfgRaveInternal.sharedInstance().getVolatileRaveId() != null) {
            if (!bfgRaveInternal.sharedInstance().getVolatileRaveId().equalsIgnoreCase(
                    bfgRave.sharedInstance().currentRaveId())) {
                wrapperParams.data.deviceInfo.volatileRaveId =
                        bfgRaveInternal.sharedInstance().getVolatileRaveId();
                bfgRaveInternal.sharedInstance().clearVolatileId();
            }
        }

        // The stored referrer URL is dropped at session end, so a later deep-link session start
        // falls back to "UNKNOWN" unless a new URL is stored.
        if(bfgSettings.get(REFERRER_URL_KEY, null) != null) {
            bfgSettings.set(REFERRER_URL_KEY, null);
        }

        sendEventImmediately(wrapperParams, urlForEndpoint("/reporting", "/sessionEnd/v1/"), true);
        // A null check is needed because the session end can be sent before any session start has
        // created a recovery object.
        if (null != sessionEndEventRecovery) {
            sessionEndEventRecovery.stopWatchingForSessionEnd();
        }
    }

    /**
     * Sends an event to MTS, unless it is a non-KPI custom event and custom events are disabled.
     */
    public void sendEventImmediately(bfgMTSWrapperParams params, String serverPath, boolean retainOnError) {
        // Throttled events are dropped with only a log entry. No bfgReportableEvent is created for
        // them.
        if (eventShouldBeThrottled(retainOnError, params)) {
            bfgLog.e(TAG, String.format(Locale.US, "Non-KPI event '%s' will not be sent due to throttling.", params.eventType));
            return;
        }
        bfgReportableEvent event = new bfgReportableEvent(params, serverPath, retainOnError);
        bfgEventReporter.sharedInstance().reportEvent(event);
    }

    private boolean eventShouldBeThrottled(boolean retainOnError, bfgMTSWrapperParams params) {
        // Drops an event only when all three hold: the type equals "custom" ignoring case,
        // retainOnError is false, and the core config disables custom events. Install, session,
        // error, tracking and bfgCustom events always pass.
        return params.eventType != null && params.eventType.equalsIgnoreCase("custom")
                && !retainOnError && !Config.Companion.getInstance().getCoreConfig().getCustomEventsEnabled();

    }

    /**
     * A non-static inner class, so run can call the outer instance's builder and sender on the
     * background thread.
     */
    private class LogCustomEventTask implements Runnable {

        final private String eventName;
        final private Hashtable<String, Object> params;
        final private boolean isBfgCustom;

        LogCustomEventTask(String eventName, Hashtable<String, Object> params, boolean isBfgCustom) {
            this.eventName = eventName;
            this.params = params;
            this.isBfgCustom = isBfgCustom;
        }

        @Override
        public void run() {
            bfgMTSWrapperParams wrapperParams = buildCustomWrapperParams(eventName, params, isBfgCustom);
            String urlForEndpoint;
            if (isBfgCustom) {
                urlForEndpoint = urlForEndpoint("/telemetry", "/bfgCustom/v1/");
            } else {
                urlForEndpoint = urlForEndpoint("/telemetry", "/custom/v1/");
            }
            sendEventImmediately(wrapperParams, urlForEndpoint, false);
        }

    }

    /**
     * logInstallEvent passes all three arguments as null. A non-null referrerUrl switches the
     * payload to a "googleReferrer" extra-data event carrying the URL and both timestamps.
     */
    private void sendLogInstallEvent(String referrerUrl, String referrerClickTimestamp, String beginTimestamp) {
        // Only report the install event once
        if (mHasReportedInstallEvent) {
            bfgLog.debug(TAG, "Ignoring install event - already reported");
            return;
        }
        // The flag is set before sending, so later calls return early even if this send is later
        // dropped or fails.
        mHasReportedInstallEvent = true;

        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "install";
        if (referrerUrl != null) {
            bfgExtraEventDataParams extraParams = new bfgExtraEventDataParams();
            extraParams.eventName = "googleReferrer";
            extraParams.eventData.put(REFERRER_URL_KEY, referrerUrl);
            extraParams.eventData.put(REFERRER_CLICK_TIMESTAMP_KEY, referrerClickTimestamp);
            extraParams.eventData.put(INSTALL_BEGIN_TIMESTAMP_KEY, beginTimestamp);
            wrapperParams.data = extraParams;
        } else {
            wrapperParams.data = new bfgStandardParams();
        }
        String urlForEndpoint = urlForEndpoint("/reporting", "/install/v1/");
        // Goes through sharedInstance, which waits on the Gateway outside unit tests.
        // retainOnError is true for the install event.
        bfgReporting.sharedInstance().sendEventImmediately(wrapperParams, urlForEndpoint, true);

        // Ends the referrer connection only if the client exists and is ready. The reference is
        // dropped either way.
        if(mReferrerClient != null && mReferrerClient.isReady()) {
            mReferrerClient.endConnection();
        }
        mReferrerClient = null;

        // Called after the install event has been handed to the reporter.
        bfgAppUtils.installReported();
    }
}
